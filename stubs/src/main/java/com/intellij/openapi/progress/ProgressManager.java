// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressManager: runs tasks with a progress indicator.
package com.intellij.openapi.progress;

/** Runs tasks; the indicator of the running task is known to its thread for checkCanceled. */
public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();
    private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public static void checkCanceled() {
        ProgressIndicator indicator = CURRENT.get();
        if (indicator != null) {
            indicator.checkCanceled();
        }
    }

    public void run(Task task) {
        task.queue();
    }

    public void runProcess(Runnable process, ProgressIndicator indicator) {
        ProgressIndicator previous = CURRENT.get();
        CURRENT.set(indicator);
        try {
            process.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** Runs the computation with the indicator as the current one and answers its result. */
    public <T> T runProcess(com.intellij.openapi.util.Computable<T> process, ProgressIndicator indicator) {
        ProgressIndicator previous = CURRENT.get();
        CURRENT.set(indicator);
        try {
            return process.compute();
        } finally {
            CURRENT.set(previous);
        }
    }
}
