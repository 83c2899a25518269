/*
 * Fills the tool window with the chat content and then subscribes the project to login changes;
 * DumbAware lets the window open while indexing is still running.
 */
package com.huawei.snap.code.toolwindow;

import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.jetbrains.annotations.NotNull;

public class PromptToolWindowFactory implements ToolWindowFactory, DumbAware {
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ToolWindowUtils.setChatContent(project, toolWindow);
        ToolWindowLoginUtils.loginListener(project);
    }
}
