// Stand-in for the IntelliJ Platform's com.intellij.util.Alarm: runs requests after a delay on the pool or the Swing thread; can cancel them.
package com.intellij.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingUtilities;

import com.intellij.openapi.Disposable;

/** Delayed requests; cancelAllRequests drops those not yet started. */
public class Alarm implements Disposable {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Alarm timer");
        thread.setDaemon(true);
        return thread;
    });

    /** Where a request runs. */
    public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private final ThreadToUse threadToUse;
    private final List<java.util.concurrent.ScheduledFuture<?>> requests = new CopyOnWriteArrayList<>();

    public Alarm() {
        this(ThreadToUse.SWING_THREAD);
    }

    public Alarm(ThreadToUse threadToUse) {
        this.threadToUse = threadToUse;
    }

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        this(threadToUse);
        if (parentDisposable != null) {
            com.intellij.openapi.util.Disposer.register(parentDisposable, this);
        }
    }

    public void addRequest(Runnable request, int delayMillis) {
        addRequest(request, (long) delayMillis);
    }

    public void addRequest(Runnable request, long delayMillis) {
        java.util.concurrent.ScheduledFuture<?>[] holder = new java.util.concurrent.ScheduledFuture<?>[1];
        holder[0] = TIMER.schedule(() -> {
            requests.remove(holder[0]);
            if (threadToUse == ThreadToUse.SWING_THREAD) {
                SwingUtilities.invokeLater(request);
            } else {
                com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(request);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
        requests.add(holder[0]);
    }

    public int cancelAllRequests() {
        int count = 0;
        for (java.util.concurrent.ScheduledFuture<?> request : requests) {
            if (request.cancel(false)) {
                count++;
            }
        }
        requests.clear();
        return count;
    }

    @Override
    public void dispose() {
        cancelAllRequests();
    }
}
