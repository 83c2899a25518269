/*
 * Forces explicit garbage collection around finished analyses reported through finishAnalysis on
 * the singleton. The first call starts a single-thread scheduler. Every 30 s it runs System.gc()
 * if an analysis finished since the last collection and that finish is more than 30 s old.
 * finishAnalysis also collects directly every GcCheckInterval-th call, and an interval of zero
 * turns that count-based path off.
 */
package com.huawei.fixbot.common.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryScheduler {
    private static final int GC_IDLE_INTERVAL = 30 * 1000;
    private static final MemoryScheduler INSTANCE = new MemoryScheduler();
    private static final Logger LOGGER = LogManager.getLogger(MemoryScheduler.class);

    private static volatile boolean started = false;
    /**
     * Set by each finishAnalysis and cleared by each collection, so the idle check skips once
     * memory has been collected.
     */
    private static volatile boolean checkedSinceLastGc = false;
    private static AtomicInteger totalCheckedCount = new AtomicInteger(1);
    private static int GcCheckInterval = 6;
    private volatile long lastCheckTime = System.currentTimeMillis();
    private ScheduledExecutorService executor;

    private MemoryScheduler() {
    }

    public static MemoryScheduler getInstance() {
        return INSTANCE;
    }

    private void start() {
        if (started) {
            return;
        }
        started = true;
        LOGGER.info("Memory schedule start");
        this.lastCheckTime = System.currentTimeMillis();

        // Threads come from the default factory, so ScheduleThread runs only as a Runnable, and
        // its name and daemon flag are unused.
        executor = Executors.newScheduledThreadPool(1);
        executor.scheduleAtFixedRate(new ScheduleThread(),
                GC_IDLE_INTERVAL, GC_IDLE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void finishAnalysis() {
        start();

        checkedSinceLastGc = true;
        lastCheckTime = System.currentTimeMillis();
        // This early return also avoids the modulo by zero below, which would throw
        // ArithmeticException.
        if (GcCheckInterval == 0) {
            return;
        }
        LOGGER.info("gc interval count:{}", totalCheckedCount.get());
        // The counter starts at 1, so with interval 6 the first call yields 2 and the fifth yields
        // 6, which collects. After that, every sixth call collects.
        if (totalCheckedCount.addAndGet(1) % GcCheckInterval == 0) {
            LOGGER.info("Performing gc after {} checks", GcCheckInterval);
            checkedSinceLastGc = false;
            long startTime = System.currentTimeMillis();
            System.gc();
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info("Explicit GC took {} ms", elapsed);
        }
    }

    private class ScheduleThread extends Thread {
        public ScheduleThread() {
            setDaemon(true);
            setName("memory-thread");
        }

        @Override
        public void run() {
            // Skipped when a collection already ran after the latest finished analysis.
            if (!checkedSinceLastGc) {
                return;
            }
            long delta = System.currentTimeMillis() - lastCheckTime;
            // Since checks run every 30 s, an idle collection comes 30 to 60 s after the last
            // analysis.
            if (delta > GC_IDLE_INTERVAL) {
                LOGGER.info("{} ms has passed, do GC explicitly", delta);
                checkedSinceLastGc = false;
                long startTime = System.currentTimeMillis();
                System.gc();
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("Explicit GC took {} ms", elapsed);
            }
        }
    }

    public static int getGcCheckInterval() {
        return GcCheckInterval;
    }

    public static void setGcCheckInterval(int gcCheckInterval) {
        GcCheckInterval = gcCheckInterval;
    }
}
