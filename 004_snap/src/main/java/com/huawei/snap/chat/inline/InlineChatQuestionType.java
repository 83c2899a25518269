package com.huawei.snap.chat.inline;

/**
 * What an inline chat question asks for, as the inline page and the request's "mode" name it: a code
 * change written into the editor as an inline diff, or a quick question answered in the panel.
 */
public enum InlineChatQuestionType {
    CodeEdit("edit"),
    QuickQuestion("question");

    private final String type;

    InlineChatQuestionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
