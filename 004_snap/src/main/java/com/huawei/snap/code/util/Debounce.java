/*
 * Runs each task once, one second after it is submitted, on a single shared daemon thread. A later
 * schedule call with the same id cancels the earlier task if it is still waiting. TASKS maps each
 * id to its latest future, and a task removes its own id when it starts.
 */
package com.huawei.snap.code.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按id防抖：同一id的任务在延时内再次提交时，只执行最后一次
 */
public final class Debounce {
    private static final Logger log = LoggerFactory.getLogger(Debounce.class);

    /**
     * 任务延时，单位ms
     */
    private static final long DELAY_MILLIS = 1000L;

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "code-dotting-debounce");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<String, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

    private Debounce() {
    }

    /**
     * 延时执行任务，取消同一id尚未执行的任务
     *
     * @param id 任务id
     * @param task 任务
     */
    public static void schedule(String id, Runnable task) {
        // String.valueOf turns a null id into "null", so all null ids share one key.
        String key = String.valueOf(id);
        ScheduledFuture<?> future = SCHEDULER.schedule(() -> {
            TASKS.remove(key);
            try {
                task.run();
            } catch (RuntimeException e) {
                // Logged here because nothing reads the returned future, so a failure would
                // otherwise go unseen.
                log.error("debounced task {} failed", key, e);
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = TASKS.put(key, future);
        if (previous != null) {
            // cancel(false) does not interrupt a task that is already running; it only stops one
            // that is still waiting.
            previous.cancel(false);
        }
    }
}
