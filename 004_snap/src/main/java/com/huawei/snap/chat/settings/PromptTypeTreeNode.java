/*
 * Swing tree node standing for one ChatPrompt, labelled with the prompt's trimmed title, and
 * keeping the ChatPrompt so selection handlers can reach it.
 */
package com.huawei.snap.chat.settings;

import com.huawei.snap.chat.model.ChatPrompt;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

public class PromptTypeTreeNode extends DefaultMutableTreeNode {
    private final ChatPrompt myChatPrompt;

    public PromptTypeTreeNode(@NotNull ChatPrompt chatPrompt) {
        super(getDisplayName(chatPrompt));
        this.myChatPrompt = chatPrompt;
    }

    private static String getDisplayName(ChatPrompt chatPrompt) {
        String title = chatPrompt.getTitle();
        // A null, empty or all-space title gives an empty label; "  Tests " becomes "Tests".
        return StringUtil.isEmptyOrSpaces(title) ? "" : title.trim();
    }

    public ChatPrompt getChatPrompt() {
        return this.myChatPrompt;
    }
}
