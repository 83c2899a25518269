// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.Task: a task with a title; Backgroundable runs it on the pool.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class Task {
    protected final Project myProject;
    private final String title;

    protected Task(Project project, String title) {
        this.myProject = project;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onCancel() {
    }

    public void onSuccess() {
    }

    public void onThrowable(Throwable error) {
        // Failures are logged only as a warning, while the platform's default logs them as errors.
        java.util.logging.Logger.getLogger("Task").log(java.util.logging.Level.WARNING, title + " failed", error);
    }

    public void onFinished() {
    }

    public abstract void queue();

    /** Background tasks queued and not run to their end yet (a host waits on it, e.g. before a commit). */
    public static final java.util.concurrent.atomic.AtomicInteger RUNNING = new java.util.concurrent.atomic.AtomicInteger();

    /** A task run on a pooled thread; its end callbacks run on the Swing thread. */
    public abstract static class Backgroundable extends Task {
        protected Backgroundable(Project project, String title) {
            super(project, title);
        }

        /**
         * canBeCancelled is ignored here; in the platform it decides whether the task's progress
         * offers a cancel button.
         */
        protected Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title);
        }

        @Override
        public void queue() {
            // No progress is shown while the task runs, while the platform shows the title and
            // indicator in its progress UI.
            EmptyProgressIndicator indicator = new EmptyProgressIndicator();
            RUNNING.incrementAndGet();
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                Throwable error = null;
                try {
                    ProgressManager.getInstance().runProcess(() -> run(indicator), indicator);
                } catch (ProcessCanceledException e) {
                    indicator.cancel();
                } catch (RuntimeException | Error e) {
                    error = e;
                }
                RUNNING.decrementAndGet();
                Throwable failure = error;
                ApplicationManager.getApplication().invokeLater(() -> {
                    try {
                        if (indicator.isCanceled()) {
                            onCancel();
                        } else if (failure != null) {
                            onThrowable(failure);
                        } else {
                            onSuccess();
                        }
                    } finally {
                        onFinished();
                    }
                });
            });
        }
    }
}
