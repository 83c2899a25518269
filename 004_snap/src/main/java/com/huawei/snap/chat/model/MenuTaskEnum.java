/*
 * Maps each menu task to the string identifier it is exchanged as. Checks compare these strings
 * with case-sensitive equals rather than comparing enum constants. Because of this, callers can
 * test a raw task string without converting it to a constant first.
 */
package com.huawei.snap.chat.model;

public enum MenuTaskEnum {
    CHAT("chat"),
    WORKSPACE("workspace"),
    RAG_CHAT("rag-chat"),
    EXPLAIN("code-explain"),
    CODE_TRANSLATION("code-translation"),
    UT("ut-generate"),
    UT_HARMONY("ut-generate-harmony"),
    UT_FIX("ut-fix"),
    REVIEW("code-review"),
    XTS("xts-generate"),
    CLASS_UT("class-ut-generate"),
    DEBUG("code-debug"),
    UX("uxGeneration"),
    CODE_COMMENT("code-comment"),
    CODE_OPTIMIZE("code-optimize"),
    SUMMARIZE("613c240060a945299ece0aa6623d2883"),
    CODE_FIX("code-fix"),
    UT_QA_SHOW("ut-QA-show"),
    API_AGENT("api-agent"),
    IN_LINE_CHAT("in-line-chat"),
    PROJECT_TREE_GENERATE("project-tree-generate"),
    PROJECT_CODE_GENERATE("project-code-generate"),
    REPAIR_SAFETY_PROBLEMS("repair-safety-problems"),
    SHOW_QUESTION_IN_CHAT("show-question-in-chat")
    ;

    /**
     * This is the external identifier; no two constants share a value, so each string matches
     * exactly one constant.
     */
    private final String type;

    MenuTaskEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 当前是否是鸿蒙UT生成任务
     *
     * @return true or false
     */
    public boolean isHarmony() {
        // Only UT_HARMONY holds the string "ut-generate-harmony", so this returns true for that
        // constant alone.
        return UT_HARMONY.getType().equals(type);
    }

    /**
     * Accepts a null argument because equals is called on the constant's string. For example,
     * "ut-generate" gives true, while "class-ut-generate" and "ut-fix" give false.
     */
    public static boolean isUT(String menuTask) {
        return UT_HARMONY.getType().equals(menuTask) || UT.getType().equals(menuTask);
    }
}
