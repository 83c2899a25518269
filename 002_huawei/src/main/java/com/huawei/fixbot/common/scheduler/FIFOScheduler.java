/*
 * Runs file-check tasks in arrival order on a three-worker ForkJoinPool. Callers queue tasks under
 * the shared LOCk monitor. A daemon scheduling thread moves the head of the waiting list into the
 * running map whenever fewer than three tasks are running. Each started task passes itself to the
 * consumer given to the constructor, then removes its own running entry. Cancellation matches
 * tasks by file URI, so addTask first drops any queued or running task for the same file. Nothing
 * is dispatched until start has been called.
 */
package com.huawei.fixbot.common.scheduler;

import com.huawei.fixbot.common.scheduler.task.FileCheckTask;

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

public class FIFOScheduler {
    private static final Logger LOGGER = LogManager.getLogger(FIFOScheduler.class);

    private static final int PARALLELISM = 3;

    /**
     * Kept in arrival order and guarded by LOCk, like RUNNING_TASK_MAP.
     */
    private final List<FileCheckTask> WAITING_TASK_LIST = new ArrayList<>();

    /**
     * Maps each dispatched task to its future so cancelTask can find it; each task's finally block
     * removes its own entry.
     */
    private final Map<FileCheckTask, CompletableFuture<Void>> RUNNING_TASK_MAP = new HashMap<>();

    private final Object LOCk = new Object();

    private final ForkJoinPool EXECUTOR = new ForkJoinPool(PARALLELISM);

    private final Consumer<FileCheckTask> fileCheckConsumer;

    private final ScheduleThread scheduleThread;

    public FIFOScheduler(Consumer<FileCheckTask> fileCheckConsumer) {
        this.fileCheckConsumer = fileCheckConsumer;
        this.scheduleThread = new ScheduleThread();
    }

    public void addTask(FileCheckTask task) {
        synchronized (LOCk) {
            // A new request for a file replaces any queued or running task that has the same URI.
            cancelTask(task);
            WAITING_TASK_LIST.add(task);
            // Wakes the scheduling thread if it is waiting on an empty scheduler.
            LOCk.notifyAll();
        }
        LOGGER.info("addTask: {}", task);
    }

    public void addTasks(List<FileCheckTask> tasks) {
        synchronized (LOCk) {
            // Unlike addTask, this cancels nothing first, so several tasks with the same URI can
            // be queued.
            WAITING_TASK_LIST.addAll(tasks);
            LOCk.notifyAll();
        }
        LOGGER.info("addTasks with size: {} ", tasks.size());
    }

    /**
     * Compares getFileUri values, not task identity, so passing any task for a file stops every
     * queued and running task for that file. CompletableFuture.cancel does not interrupt running
     * code, so the running task is asked to end through stop().
     */
    public void cancelTask(FileCheckTask task) {
        synchronized (LOCk) {
            //remove from task list
            Iterator<FileCheckTask> taskListIterator = WAITING_TASK_LIST.iterator();
            while (taskListIterator.hasNext()) {
                FileCheckTask currFileCheckTask = taskListIterator.next();
                if (currFileCheckTask.getFileUri().equals(task.getFileUri())) {
                    taskListIterator.remove();
                    currFileCheckTask.stop();
                    LOGGER.info("remove task: {} from waiting task list", currFileCheckTask);
                }
            }
            //remove from running task map
            Iterator<Map.Entry<FileCheckTask, CompletableFuture<Void>>> taskMapIterator = RUNNING_TASK_MAP.entrySet().iterator();
            while (taskMapIterator.hasNext()) {
                Map.Entry<FileCheckTask, CompletableFuture<Void>> entry = taskMapIterator.next();
                FileCheckTask fileCheckTask = entry.getKey();
                if (fileCheckTask.getFileUri().equals(task.getFileUri())) {
                    entry.getValue().cancel(true);
                    fileCheckTask.stop();
                    LOGGER.info("stop running task:{} ", entry.getKey());
                    taskMapIterator.remove();
                }
            }
        }
    }

    public void cancelTasks(List<FileCheckTask> tasks) {
        tasks.forEach(task -> {
            cancelTask(task);
        });
    }

    /**
     * Uses the task's equals and hashCode, while cancelTask compares URIs.
     */
    public boolean containTask(FileCheckTask fileCheckTask) {
        synchronized (LOCk) {
            return WAITING_TASK_LIST.contains(fileCheckTask) || RUNNING_TASK_MAP.containsKey(fileCheckTask);
        }
    }

    public void start() {
        this.scheduleThread.start();
        LOGGER.info("FIFOScheduler started");
    }

    public void stop(){
        // shutdownNow interrupts the pool workers and drops pool work that has not started; the
        // waiting list and running map keep their entries.
        EXECUTOR.shutdownNow();
        LOGGER.info("FIFOScheduler stopped");
    }

    private class ScheduleThread extends Thread {
        public ScheduleThread() {
            setDaemon(true);
            setName("FileCheckTask-Schedule-Thread");
        }
        @Override
        public void run() {
            long time = System.currentTimeMillis(); // 记录上次打印的时间
            while (true) {
                synchronized (LOCk) {
                    // 如果缓冲区未满，并且WAITING_TASK_LIST不为空，则添加任务到缓冲区
                    if (RUNNING_TASK_MAP.size() < PARALLELISM && !WAITING_TASK_LIST.isEmpty()) {
                            FileCheckTask fileCheckTask = WAITING_TASK_LIST.get(0);

                        // The put below happens while this thread still holds LOCk, and the
                        // finally block needs LOCk too. So the remove always runs after the put,
                        // even if the consumer returns at once.
                        CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                            try {
                                fileCheckConsumer.accept(fileCheckTask);
                            } finally {
                                synchronized (LOCk) {
                                    RUNNING_TASK_MAP.remove(fileCheckTask);
                                }
                            }
                            // Reached only when the consumer returns normally; if it throws, the
                            // finally block has still freed the slot.
                            LOGGER.info("check file:{}", fileCheckTask);
                        }, EXECUTOR);

                        // remove(Object) drops the first equal element, which is the head fetched
                        // above.
                        WAITING_TASK_LIST.remove(fileCheckTask);
                        // 将缓冲区中的任务记录到RUNNING_TASK_MAP中
                        RUNNING_TASK_MAP.put(fileCheckTask, completableFuture);
                    } else if (RUNNING_TASK_MAP.isEmpty() && WAITING_TASK_LIST.isEmpty()) {
                        // 通知所有等待的线程
                        LOCk.notifyAll();
                        try {
                            // 如果缓冲区和WAITING_TASK_LIST都为空，则等待新的任务添加进来。
                            LOGGER.info("wait until new tasks coming");
                            // wait releases LOCk so that addTask and addTasks can enter; after
                            // waking, the loop re-evaluates both branches.
                            LOCk.wait();
                            LOGGER.info("waiting list size:{},running list size:{}", WAITING_TASK_LIST.size(), RUNNING_TASK_MAP.size());
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and scheduling carries on.
                            LOGGER.error(e);
                        }
                    }
                    // 判断当前时间是否已经过去了60秒钟，如果是，则打印队列信息，并更新上次打印的时间
                    if (System.currentTimeMillis() - time > 60000) {
                        LOGGER.info("waiting list size:{},running list size:{}", WAITING_TASK_LIST.size(), RUNNING_TASK_MAP.size());
                        time = System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
