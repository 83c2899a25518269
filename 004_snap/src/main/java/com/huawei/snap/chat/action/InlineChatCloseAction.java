/*
 * Closes the shown inline chat through InlineChatService; with no project or no chat shown it does
 * nothing.
 */
package com.huawei.snap.chat.action;

import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.close: closes the inline chat, undoing the changes not accepted.
 */
public class InlineChatCloseAction extends InlineChatBaseAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        // Checked first, so close is called only on a chat that is shown.
        if (project == null || !InlineChatService.getInstance(project).isInlineChatShown()) {
            return;
        }
        InlineChatService.getInstance(project).close(true);
    }
}
