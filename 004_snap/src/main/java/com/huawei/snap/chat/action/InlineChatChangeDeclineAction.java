package com.huawei.snap.chat.action;

import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.changeDecline: declines the inline diff block on the caret line, as its button does.
 */
public class InlineChatChangeDeclineAction extends InlineChatBaseAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        pressDiffButtonAtCaret(event, false);
    }
}
