/*
 * Toolbar refresh button that rebuilds the chat tool window it was created with, by passing the
 * project and that window to ToolWindowUtils on each click.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Refresh button of the chat tool window.
 */
public class ChatRefreshAction extends MyAnAction {
    /**
     * Fixed at construction, so every click refreshes this same window.
     */
    private final ToolWindow toolWindow;
    public ChatRefreshAction(ToolWindow toolWindow) {
        super(I18nBundle.message("toolwindow.refresh.button"), "", AllIcons.Actions.Refresh);
        this.toolWindow = toolWindow;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        // Invalid projects are ignored, so no refresh runs without a usable project.
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        ToolWindowUtils.refreshChatToolWindow(project, toolWindow);
    }
}
