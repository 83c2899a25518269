/*
 * Watches tool window state changes for one project and moves keyboard focus into the chat input
 * box each time the "huawei.codespiritToolWindow" window goes from hidden to visible.
 */
package com.huawei.snap.code.toolwindow;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

import org.jetbrains.annotations.NotNull;

public class PromptToolWindowManagerListener implements ToolWindowManagerListener {
    Project project;
    ToolWindow window;
    /**
     * Visibility seen on the previous event; it starts false, so the first event with the window
     * shown counts as a change.
     */
    boolean lastVisible;

    public PromptToolWindowManagerListener(Project project) {
        this.project = project;
    }

    @Override
    public void stateChanged(@NotNull ToolWindowManager toolWindowManager) {
        // The window is cached once found; until it is registered, each event looks it up again
        // and treats it as hidden.
        if (window == null) {
            window = toolWindowManager.getToolWindow("huawei.codespiritToolWindow");
        }
        boolean isVisible = window != null && window.isVisible();
        if (isVisible == lastVisible) {
            return;
        }

        lastVisible = isVisible;
        if (isVisible) {
            ChatMessageManager.getInstance(project).focusChatInputBox();
        }
    }
}
