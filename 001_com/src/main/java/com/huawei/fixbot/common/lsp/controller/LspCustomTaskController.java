/*
 * Holds one three-thread ForkJoinPool, a static field shared by every implementing controller.
 */
package com.huawei.fixbot.common.lsp.controller;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public interface LspCustomTaskController {
  final Executor customTaskExecutor = new ForkJoinPool(3);
}
