/*
 * Reacts to a project starting to close by stopping that project's outstanding work. It cancels
 * the develop-behavior service, then the telemetry-accept service, and finally has the codebase
 * index manager release what it holds for the closing project.
 */
package com.huawei.snap.code.listener;

import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

import org.jetbrains.annotations.NotNull;

public class PromptProjectManagerListener implements ProjectManagerListener {

    @Override
    public void projectClosing(@NotNull Project project) {
        // 当关闭一个项目时，会调用该方法，此处可以停止所有请求
        // 因此取消所有请求
        DevelopBehaviorService.getInstance(project).cancel();
        CodeHubTelemetryAcceptService.getInstance(project).cancel();
        CodeBaseIndexManager.getInstance(project).disposeWhileProjectClosing();
    }
}
