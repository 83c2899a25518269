/*
 * Wraps two project callbacks, one that shows a notification and one that withdraws it. Each call
 * applies its callback to the project that ProjectStructureHelper reports as last focused.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

/**
 * 一条通知的显示与撤销，作用于最近打开的工程
 */
public class NotificationService {
    private final Consumer<Project> show;

    private final Consumer<Project> cancel;

    public NotificationService(Consumer<Project> show, Consumer<Project> cancel) {
        this.show = show;
        this.cancel = cancel;
    }

    /**
     * The project is looked up on every call rather than stored. If focus moves between show and
     * cancel, the two calls can reach different projects.
     */
    public void showNotification() {
        show.accept(ProjectStructureHelper.getLastFocusProject());
    }

    public void cancelNotification() {
        cancel.accept(ProjectStructureHelper.getLastFocusProject());
    }
}
