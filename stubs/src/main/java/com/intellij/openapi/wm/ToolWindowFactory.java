// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowFactory: fills a tool window when it is first made.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);

    default void init(ToolWindow toolWindow) {
    }

    default boolean shouldBeAvailable(Project project) {
        return true;
    }
}
