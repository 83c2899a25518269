/*
 * Runs one cancellable IntelliJ background task. run() starts a Task.Backgroundable that calls
 * runInBackground off the UI thread, then queues runInUi on the UI thread through invokeLater.
 * Subclasses supply the title, the project and both phases, and a cancel from the progress UI goes
 * to cancel(), which does nothing unless overridden.
 */
package com.huawei.toolkit.helper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 异步线程执行工具
 *
 */
public abstract class ProgressThreadHelper {
    /**
     * 异步执行
     */
    public void run() {
        // A null or empty project falls back to the last focused project; getProject() is called
        // twice, so it must return the same value each time.
        Project project = ObjectUtils.isEmpty(getProject()) ? ProjectStructureHelper.getLastFocusProject() : getProject();
        ProgressManager.getInstance().run(new Task.Backgroundable(project, getTitle()) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                runInBackground(indicator);
                // runInUi is queued only after runInBackground returns normally; an exception
                // there skips the UI step.
                ApplicationManager.getApplication().invokeLater(ProgressThreadHelper.this::runInUi);
            }

            @Override
            public void onCancel() {
                ProgressThreadHelper.this.cancel();
            }
        });
    }

    /**
     * 获取名称
     *
     * @return 名称
     */
    protected abstract String getTitle();

    /**
     * 获取project
     *
     * @return project
     */
    @Nullable
    protected abstract Project getProject();

    /**
     * 异步执行实现
     *
     * @param indicator ui任务状态显示
     */
    protected abstract void runInBackground(ProgressIndicator indicator);

    /**
     * ui渲染
     */
    protected abstract void runInUi();

    /**
     * 任务取消
     */
    public void cancel() {
    }
}
