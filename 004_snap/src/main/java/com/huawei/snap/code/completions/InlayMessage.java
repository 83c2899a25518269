package com.huawei.snap.code.completions;

import java.util.List;

/**
 * Inlay message
 *
 */
public class InlayMessage {
    /**
     * These fields are package-private, so classes in this package can change them after
     * construction.
     */
    List<String> text;
    int index;
    PromptCompletionType type;

    /**
     * inlay message constructor
     *
     * @param text  message text
     * @param index message index
     * @param type  prompt completion type
     */
    public InlayMessage(List<String> text, int index, PromptCompletionType type) {
        // The list is stored as given, so later changes by the caller show through getText.
        this.text = text;
        this.index = index;
        this.type = type;
    }

    public List<String> getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public PromptCompletionType getType() {
        return type;
    }
}
