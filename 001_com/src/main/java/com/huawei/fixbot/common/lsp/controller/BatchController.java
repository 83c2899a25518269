/*
 * Answers a custom LSP request that runs a batch fix with statistics for one URI, handing the work
 * to an implementer's doBatchFixWithStat on the shared custom-task pool.
 */
package com.huawei.fixbot.common.lsp.controller;

import com.huawei.fixbot.common.batch.BatchFixResult;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface BatchController extends LspCustomTaskController {
  final Logger LOGGER = LogManager.getLogger(BatchController.class);
  @JsonRequest("textDocument/batchFixWithStat")
  default CompletableFuture<BatchFixResult.BatchResultJson> batchCheckWithStat(String[] args) {
    // Exactly one argument is expected; for null or any other count the request completes with an
    // empty result from the no-argument constructor instead of failing.
    if (args == null || args.length != 1) {
      LOGGER.error("args is Invalid ");
      return CompletableFuture.supplyAsync(BatchFixResult.BatchResultJson::new);
    }
    String uri = args[0];
    LOGGER.info("textDocument/batchFixWithStat,{}", uri);
    // The fix runs on customTaskExecutor, so the RPC thread is not held while the batch runs.
    return CompletableFuture.supplyAsync(() -> doBatchFixWithStat(uri), customTaskExecutor);
  }
  BatchFixResult.BatchResultJson doBatchFixWithStat(String uri);
}
