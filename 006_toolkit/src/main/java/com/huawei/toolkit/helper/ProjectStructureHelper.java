/*
 * Picks one currently open IDE project as the target for notifications.
 */
package com.huawei.toolkit.helper;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.jetbrains.annotations.Nullable;

/**
 * 工程结构工具
 */
public class ProjectStructureHelper {
    /**
     * 最近打开的工程；没有打开的工程时为 null
     *
     * @return Project
     */
    @Nullable
    public static Project getLastFocusProject() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        // Returns the last element of the open-projects array; with no project open the result is
        // null, never an exception.
        return projects.length == 0 ? null : projects[projects.length - 1];
    }
}
