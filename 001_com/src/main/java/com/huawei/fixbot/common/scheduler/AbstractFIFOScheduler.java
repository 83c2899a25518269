/*
 * Runs tasks in arrival order with at most three running at once, using a waiting list and a map
 * of running tasks that are guarded by one lock. A daemon schedule thread moves the head of the
 * list onto a three-thread pool, where the consumer given to the constructor processes it. Adding
 * a task first cancels any waiting or running task that matches it by taskEquals. Nothing is
 * scheduled until start() is called.
 */
package com.huawei.fixbot.common.scheduler;

import com.huawei.fixbot.common.scheduler.task.AbstractTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbstractFIFOScheduler<T extends AbstractTask> {

  private static final Logger LOGGER = LogManager.getLogger(AbstractFIFOScheduler.class);
  /**
   * Both the pool size and the cap on running tasks.
   */
  private static final int PARALLELISM = 3;
  /**
   * Index 0 is the next task to run.
   */
  private final List<T> WAITING_TASK_LIST = new ArrayList<>();
  /**
   * Entries leave the map from the running task's finally block or from cancelTask.
   */
  private final Map<T, CompletableFuture<Void>> RUNNING_TASK_MAP = new HashMap<>();
  /**
   * Guards both collections and is also the monitor the schedule thread waits on.
   */
  private final Object LOCk = new Object();
  private final ForkJoinPool EXECUTOR = new ForkJoinPool(PARALLELISM);
  private final Consumer<T> fileCheckConsumer;
  private final ScheduleThread scheduleThread;

  public AbstractFIFOScheduler(Consumer<T> fileCheckConsumer) {
    this.fileCheckConsumer = fileCheckConsumer;
    scheduleThread = new ScheduleThread();
  }

  public void addTask(T task) {
    synchronized (LOCk) {
      // If a matching task is waiting or running, it is stopped and dropped, and the new one goes
      // to the tail, so adding a task for the same target again restarts its work.
      cancelTask(task);
      WAITING_TASK_LIST.add(task);
      LOCk.notifyAll();
    }
    LOGGER.info("addTask: {}", task);
  }

  public void addTasks(List<T> tasks) {
    synchronized (LOCk) {
      // No duplicate check happens here, unlike in addTask.
      WAITING_TASK_LIST.addAll(tasks);
      LOCk.notifyAll();
    }
    LOGGER.info("addTasks with size: {} ", tasks.size());
  }

  public void cancelTask(T task) {
    synchronized (LOCk) {
      Iterator<T> taskListIterator = WAITING_TASK_LIST.iterator();
      while (taskListIterator.hasNext()) {
        T currFileCheckTask = taskListIterator.next();
        // Matching uses taskEquals, not equals, and every matching entry is removed.
        if (currFileCheckTask.taskEquals(task)) {
          taskListIterator.remove();
          currFileCheckTask.stop();
          LOGGER.info("remove task: {} from waiting task list", currFileCheckTask);
        }
      }

      Iterator<Map.Entry<T, CompletableFuture<Void>>> taskMapIterator = RUNNING_TASK_MAP.entrySet().iterator();
      while (taskMapIterator.hasNext()) {
        Map.Entry<T, CompletableFuture<Void>> entry = taskMapIterator.next();
        T fileCheckTask = entry.getKey();
        if (fileCheckTask.taskEquals(task)) {
          // cancel(true) on a CompletableFuture does not interrupt a consumer that is already
          // running, so stop() is what signals the task itself.
          entry.getValue().cancel(true);
          fileCheckTask.stop();
          LOGGER.info("stop running task:{} ", entry.getKey());
          taskMapIterator.remove();
        }
      }
    }
  }

  public void cancelTasks(List<T> tasks) {
    tasks.forEach(task -> cancelTask(task));
  }

  public boolean containTask(T fileCheckTask) {
    synchronized (LOCk) {
      // This check uses equals and hashCode, not taskEquals, so a distinct task that
      // taskEquals-matches may not be found.
      return WAITING_TASK_LIST.contains(fileCheckTask) || RUNNING_TASK_MAP.containsKey(fileCheckTask);
    }
  }

  public void start() {
    scheduleThread.start();
    LOGGER.info("FIFOScheduler started");
  }

  public void stop() {
    // shutdownNow interrupts the pool's workers; the schedule thread is a daemon and is not
    // stopped here.
    EXECUTOR.shutdownNow();
    LOGGER.info("FIFOScheduler stopped");
  }

  private class ScheduleThread extends Thread {

    public ScheduleThread() {
      this.setDaemon(true);
      this.setName("FileCheckTask-Schedule-Thread");
    }

    @Override
    public void run() {
      long time = System.currentTimeMillis();
      // Moves waiting tasks to the executor while fewer than PARALLELISM are running,
      // sleeps when both queues are empty and logs queue sizes about once a minute.
      while (true) {
        synchronized (LOCk) {
          if (RUNNING_TASK_MAP.size() < PARALLELISM && !WAITING_TASK_LIST.isEmpty()) {
            // Only the head is taken each pass, which keeps execution in insertion order.
            T fileCheckTask = WAITING_TASK_LIST.get(0);
            CompletableFuture<Void> completableFuture =
                CompletableFuture.runAsync(() -> {
                  try {
                    fileCheckConsumer.accept(fileCheckTask);
                  } finally {
                    // The finally block frees the slot even when the consumer throws.
                    synchronized (LOCk) {
                      RUNNING_TASK_MAP.remove(fileCheckTask);
                    }
                  }
                  LOGGER.info("check file:{}", fileCheckTask);
                }, EXECUTOR);
            // This runs while the lock is held, so the finally block above, which needs the same
            // lock, cannot remove the task before this put.
            WAITING_TASK_LIST.remove(fileCheckTask);
            RUNNING_TASK_MAP.put(fileCheckTask, completableFuture);
          } else if (RUNNING_TASK_MAP.isEmpty() && WAITING_TASK_LIST.isEmpty()) {
            // Other threads waiting on the lock are woken before this thread waits for addTask or
            // addTasks to notify it.
            LOCk.notifyAll();
            try {
              LOGGER.info("wait until new tasks coming");
              LOCk.wait();
              LOGGER.info("waiting list size:{},running list size:{}", WAITING_TASK_LIST.size(),
                  RUNNING_TASK_MAP.size());
            } catch (InterruptedException e) {
              LOGGER.error(e);
            }
          }
          // 60 * 1000 ms is one minute between size reports.
          if (System.currentTimeMillis() - time > 60 * 1000) {
            LOGGER.info("waiting list size:{},running list size:{}", WAITING_TASK_LIST.size(),
                RUNNING_TASK_MAP.size());
            time = System.currentTimeMillis();
          }
        }
      }
    }
  }
}
