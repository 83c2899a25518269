// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.WindowManager: the project windows and their status bars.
package com.intellij.openapi.wm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.huawei.stubs.ide.StatusBarImpl;
import com.intellij.openapi.project.Project;

public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    private final Map<Project, StatusBarImpl> statusBars = new ConcurrentHashMap<>();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public StatusBar getStatusBar(Project project) {
        // Never null here, unlike the IDE for a frameless project.
        return project == null ? null : statusBars.computeIfAbsent(project, StatusBarImpl::new);
    }
}
