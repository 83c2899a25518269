/*
 * Swing tree node for one prompt text. The text is the node's user object, which serves as its
 * display label, and the node keeps the owning ChatPrompt.
 */
package com.huawei.snap.chat.settings;

import com.huawei.snap.chat.model.ChatPrompt;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

public class PromptTreeNode extends DefaultMutableTreeNode {
    private final ChatPrompt myChatPrompt;
    private final String myPrompt;

    public PromptTreeNode(@NotNull ChatPrompt chatPrompt, @NotNull String prompt) {
        super(prompt);
        this.myChatPrompt = chatPrompt;
        this.myPrompt = prompt;
    }

    public ChatPrompt getChatPrompt() {
        return this.myChatPrompt;
    }

    public String getPrompt() {
        // Returns "" instead of null, even though the constructor requires a non-null prompt.
        return this.myPrompt != null ? this.myPrompt : "";
    }
}
