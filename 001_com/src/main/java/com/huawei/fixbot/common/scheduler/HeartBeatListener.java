/*
 * Records when the last heartbeat arrived, and after start() checks it every 60 seconds on one
 * daemon thread. The check logs a warning once more than 60 seconds have passed and ends the JVM
 * with status 1 after more than 180 seconds.
 */
package com.huawei.fixbot.common.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartBeatListener {

  private static final Logger LOGGER = LogManager.getLogger(HeartBeatListener.class);

  public static final int CHECK_INTERVAL = 60000;
  public static final int TERMINATE_INTERVAL = 180000;

  /**
   * Static, so only the first start() in the JVM schedules a check, while lastBeatTime belongs to
   * each instance.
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
    // Resetting here means time that passed before start() does not count toward the timeout.
    lastBeatTime = System.currentTimeMillis();
    executor = Executors.newScheduledThreadPool(1, r -> {
      Thread t = new Thread(r, "heartbeat-thread");
      t.setDaemon(true);
      return t;
    });
    // The first check runs one interval after start, then every 60 seconds.
    executor.scheduleAtFixedRate(new ScheduleThread(), CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
  }

  public void beat() {
    lastBeatTime = System.currentTimeMillis();
    LOGGER.info("Heartbeat received");
  }

  /**
   * Used only as a Runnable; the executor's factory thread runs it, so the name and daemon flag
   * set here have no effect.
   */
  private class ScheduleThread extends Thread {

    public ScheduleThread() {
      this.setDaemon(true);
      this.setName("heartbeat-thread");
    }

    @Override
    public void run() {
      long delta = System.currentTimeMillis() - lastBeatTime;
      if (delta > CHECK_INTERVAL) {
        LOGGER.warn("{} ms has passed since last heartbeat", delta);
      }
      // For example, a delta of 90000 ms only warns, while 200000 ms warns and then exits.
      if (delta > TERMINATE_INTERVAL) {
        LOGGER.info("Heartbeat stopped, exit current process");
        System.exit(1);
      }
    }
  }
}
