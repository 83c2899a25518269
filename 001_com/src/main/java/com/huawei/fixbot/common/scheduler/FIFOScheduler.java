/*
 * Binds the generic FIFO scheduler to FileCheckTask; all queueing and scheduling come from the
 * base class.
 */
package com.huawei.fixbot.common.scheduler;

import com.huawei.fixbot.common.scheduler.task.FileCheckTask;

import java.util.function.Consumer;

public class FIFOScheduler extends AbstractFIFOScheduler<FileCheckTask> {
  public FIFOScheduler(Consumer<FileCheckTask> fileCheckConsumer) {
    super(fileCheckConsumer);
  }
}
