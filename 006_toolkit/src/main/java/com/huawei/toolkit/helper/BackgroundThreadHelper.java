/*
 * Runs work on an IDE pooled thread, then queues runInUi on the UI thread; runInUi is queued only
 * after runInBackground returns normally.
 */
package com.huawei.toolkit.helper;

import com.intellij.openapi.application.ApplicationManager;

/**
 * 后台线程执行工具：先在线程池中执行后台部分，完成后在 UI 线程执行界面部分
 */
public abstract class BackgroundThreadHelper {
    /**
     * 异步执行
     */
    public void run() {
        // The UI step is scheduled from inside the pooled task, so if runInBackground throws,
        // runInUi never runs.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            runInBackground();
            ApplicationManager.getApplication().invokeLater(this::runInUi);
        });
    }

    /**
     * 后台执行
     */
    protected abstract void runInBackground();

    /**
     * UI 执行
     */
    protected abstract void runInUi();
}
