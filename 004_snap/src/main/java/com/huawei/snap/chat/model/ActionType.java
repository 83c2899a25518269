/*
 * Pairs each chat command id with an action id in a fixed table of eleven constants, and the two
 * getters return the stored pair.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.model.ActionIdEnum;

/**
 * 聊天命令id与操作id的对应关系
 */
public enum ActionType {
    UT_GENERATION("ut-generate", "code.chat.generateut"),
    HARMONY_UT_GENERATION("ut-generate-harmony", "code.chat.generateharmonyut"),
    XTS_GENERATION("xts-generate", "code.chat.generateXTS"),
    CODE_EXPLAIN("code-explain", "code.chat.explaincode"),
    CODE_DEBUG("code-debug", "code.chat.debugcode"),
    CODE_COMMENT("code-comment", "code.chat.addComment"),
    CODE_TECHNOLOGY("codeTechnology", "code.chat.technology"),
    CODE_OPTIMIZE("code-optimize", "code.chat.optimize"),
    CODE_TRANSLATION("code-translation", "code.chat.TranslateCodeAction"),
    /**
     * This action id is read from ActionIdEnum during class initialization instead of a literal,
     * so it follows that enum's value.
     */
    STORY_TO_CODE_ACT("act", ActionIdEnum.STORY_TO_CODE_ACT.getType()),
    /**
     * Unlike the others, this command id is an opaque token; keep it character for character,
     * because any other string is a different id.
     */
    CODE_SUMMARIZE("613c240060a945299ece0aa6623d2883", "code.summarize");

    private final String commandId;

    private final String actionId;

    /**
     * Both ids are final and set once per constant; the enum has no lookup by command id, so
     * finding a constant means scanning values().
     */
    ActionType(String commandId, String actionId) {
        this.commandId = commandId;
        this.actionId = actionId;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getActionId() {
        return actionId;
    }
}
