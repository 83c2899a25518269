package com.huawei.snap.chat.inline;

/**
 * 行内对话的提问类型: 快速提问只在面板中显示回答, 代码生成把回答写进编辑器
 */
public enum InlineChatQuestionType {
    /**
     * 快速提问
     */
    QuickQuestion("quickQuestion"),

    /**
     * 生成/修改代码
     */
    CodeGeneration("codeGeneration");

    private final String type;

    InlineChatQuestionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
