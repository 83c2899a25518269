/*
 * Checks that a scheduler whose check callback throws for some files keeps taking tasks. Three
 * failing tasks are queued before a good one. The latch is released only when the good file is
 * checked, so the test passes only if the queue is still running after the failures.
 */
package com.huawei.fixbot.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.fixbot.common.scheduler.task.FileCheckTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The file check queue of the language servers.
 */
class AbstractFIFOSchedulerTest {
    @Test
    void checksThatThrowDoNotStallTheQueue() throws Exception {
        // A count of one, released by the first check that does not throw.
        CountDownLatch checked = new CountDownLatch(1);
        FIFOScheduler scheduler = new FIFOScheduler(task -> {
            if (task.getFileUri().contains("broken")) {
                throw new IllegalStateException("check failed");
            }
            checked.countDown();
        });
        scheduler.start();
        try {
            for (int i = 0; i < 3; i++) {
                scheduler.addTask(new FileCheckTask("file:///src/broken" + i + ".c", ""));
            }
            scheduler.addTask(new FileCheckTask("file:///src/fine.c", ""));
            // The 30-second wait is an upper bound, and stop runs in finally so the worker does
            // not outlive the test.
            assertTrue(checked.await(30, TimeUnit.SECONDS), "the file after three failed checks is never checked");
        } finally {
            scheduler.stop();
        }
    }
}
