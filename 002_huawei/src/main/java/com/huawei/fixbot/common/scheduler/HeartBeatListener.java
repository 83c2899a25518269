/*
 * Ends the JVM when beat() stops being called. start schedules a check every 10 s on one daemon
 * thread. The check logs a warning once the last beat is more than 10 s old. It calls
 * System.exit(1) once the last beat is more than 30 s old.
 */
package com.huawei.fixbot.common.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartBeatListener {
    private static final Logger LOGGER = LogManager.getLogger(HeartBeatListener.class);

    public static final int TERMINATE_INTERVAL = 30 * 1000;
    public static final int CHECK_INTERVAL = 10 * 1000;

    /**
     * Static, so only the first start across all instances schedules checks; later calls on any
     * instance return early.
     */
    private static volatile boolean started = false;

    private volatile long lastBeatTime = System.currentTimeMillis();

    private ScheduledExecutorService executor;

    public void start() {
        if (started) {
            return;
        }
        started = true;
        LOGGER.info("Heartbeat schedule start");
        // Resets the clock so time before start does not count as silence.
        this.lastBeatTime = System.currentTimeMillis();
        executor = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "heartbeat-thread");
            t.setDaemon(true);
            return t;
        });
        // ScheduleThread serves only as a Runnable; its own name and daemon flag are unused,
        // because the factory's thread runs it.
        executor.scheduleAtFixedRate(new ScheduleThread(),
                CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void beat() {
        lastBeatTime = System.currentTimeMillis();
        LOGGER.info("Heartbeat received");
    }

    private class ScheduleThread extends Thread {
        public ScheduleThread() {
            setDaemon(true);
            setName("heartbeat-thread");
        }

        @Override
        public void run() {
            long delta = System.currentTimeMillis() - lastBeatTime;
            if (delta > CHECK_INTERVAL) {
                LOGGER.warn("{} ms has passed since last heartbeat", delta);
            }
            // Checks fall every 10 s, so the exit comes on the first check after 30 s without a
            // beat.
            if (delta > TERMINATE_INTERVAL) {
                LOGGER.info("Heartbeat stopped, exit current process");
                System.exit(1);
            }
        }
    }
}
