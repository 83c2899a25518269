/*
 * Answers "heartBeat" requests by recording a beat on one listener shared by every implementer;
 * the arguments are ignored.
 */
package com.huawei.fixbot.common.lsp.controller;

import com.huawei.fixbot.common.scheduler.HeartBeatListener;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface HeartBeatController {
  /**
   * beat() only refreshes the timestamp; the timeout check runs only once start() has been called
   * on this listener.
   */
  final HeartBeatListener heartBeatListener = new HeartBeatListener();
  @JsonRequest("heartBeat")
  default CompletableFuture<String> heartBeat(String[] args) {
    heartBeatListener.beat();
    return CompletableFuture.supplyAsync(() -> "heartbeat ok");
  }
}
