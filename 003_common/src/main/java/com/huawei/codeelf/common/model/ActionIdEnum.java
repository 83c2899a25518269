package com.huawei.codeelf.common.model;

/**
 * Ids of the actions the chat start-up registers at run time (and the Harmony group they go into).
 * GENERATE_UX_ACTION_ID is also the class the action is loaded from.
 */
public enum ActionIdEnum {
    HARMONY_GROUP_ID("com.huawei.snap.harmony.group"),
    HARMONY_EXPLAIN_ID("code.chat.harmonyExplain"),
    HARMONY_COMMENT_ID("code.chat.harmonyAddComment"),
    GENERATE_HARMONY_UT_ACTION("code.chat.generateharmonyut"),
    GENERATE_XTS_ACTION_ID("code.chat.generateXTS"),
    GENERATE_UX_ACTION_ID("com.huawei.snap.chat.action.GenerateUXAction"),
    CODE_REVIEW_ACTION_ID("code.chat.codeReview"),
    INCREMENTAL_CODE_REVIEW_ACTION_ID("code.chat.diffCodeReview"),
    LOCAL_RETRIEVAL_ACTION("code.chat.localRetrieval"),
    STORY_TO_CODE_ACT("code.chat.storyToCode");

    private final String type;

    ActionIdEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
