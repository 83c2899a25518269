/*
 * Holds a closed set of message-type constants, each storing one fixed camelCase key in a final
 * field set by its constructor. toString and getType both return that key, so SHOW_TIP prints as
 * "showTip". Several keys share a stem with keys in ChatMessageGetType, such as
 * "returnAutoApproval" here and "getAutoApproval" there. Several keys do not follow their constant
 * names, so the key string is what must be matched, exactly and case-sensitively.
 */
package com.huawei.snap.chat.model;

/**
 * 插件发送chatapp的消息类型
 */
public enum ChatMessagePostType {

    /**
     * @KEY addResponse 添加回复类型（一问一答）
     */
    ADD_RESPONSE("addResponse"),

    /**
     * @KEY addComplexTaskResponse 添加复杂任务过程态回复
     */
    ADD_COMPLEX_TASK_RESPONSE("addComplexTaskResponse"),


    /**
     * @KEY getStreamResponse 流式回复
     */
    GET_STREAM_RESPONSE("getStreamResponse"),

    /**
     * @KEY responseDone 回复结束
     */
    RESPONSE_DONE("responseDone"),


    /**
     * @KEY sendInitConfigInfo 初始化加载信息
     */
    SEND_INIT_CONFIG_INFO("sendInitConfigInfo"),

    /**
     * @KEY showQuestionWhenMenuCmd 菜单指令一问一答，point筛信息
     */
    SHOW_QUESTION_WHEN_MENU_CMD("showQuestionWhenMenuCmd"),

    /**
     * @KEY showUTQuestionAndAnswer UT点击UT后直接展示用户提问UT生成
     */
    SHOW_UT_QUESTION_AND_ANSWER("showUTQuestionAndAnswer"),

    /**
     * @KEY showDebugCard 浏览器调试卡片
     */
    SHOW_DEBUG_CARD("showDebugCard"),


    /**
     * @KEY copySucceed 复制成功标识
     */
    COPY_SUCCEED("copySucceed"),

    /**
     * @KEY copyFailed 复制失败标识
     */
    COPY_FAIL("copyFailed"),

    /**
     * @KEY returnRightClickPasteText 鼠标右键粘贴内容传给web端
     */
    RETURN_RIGHT_CLICK_PASTE_TEXT("returnRightClickPasteText"),


    /**
     * @KEY changeVoteIcon 更改点赞图标
     */
    CHANGE_VOTE_ICON("changeVoteIcon"),

    /**
     * @KEY withdrawMessage 撤回消息
     */
    WITH_DRAW_MESSAGE("withdrawMessage"),

    /**
     * @KEY returnHistoryMap 返回历史记忆
     */

    RETURN_HISTORY_MAP("returnHistoryMap"),

    /**
     * @KEY returnLoginStatus 返回登录状态
     */
    RETURN_LOGIN_STATUS("returnLoginStatus"),

    /**
     * @KEY returnPrompts 返回提示词
     */
    RETURN_PROMPTS("returnPrompts"),

    /**
     * Matches ChatMessageGetType.GET_PROMPT_GPTS_LIST by stem and keeps the same mixed-case
     * "GPTs".
     */
    RETURN_PROMPT_GPTS_LIST("returnPromptGPTsList"),

    RETURN_MODEL_LIST("returnModelList"),

    RETURN_AGENT_DETAIL_INFO("returnAgentDetailInfo"),

    RETURN_INIT_PAGE_CASE_DATA("returnInitPageCaseData"),

    RETURN_AGENT_CONFIG("returnAgentConfig"),

    RETURN_CUSTOMIZE_PERSONAL_PROMPT("returnCustomizePersonalPrompt"),

    RETURN_LAST_SELECT_GPT("returnLastSelectGpt"),

    RETURN_AGENT_CONFIG_CACHE("returnAgentConfigCache"),

    /**
     * The key is "fontChange", with no "size", although the constant is FONT_SIZE_CHANGE.
     */
    FONT_SIZE_CHANGE("fontChange"),

    SEND_SELECTION("sendSelection"),

    ON_VALIDATE_TEXT_SUCCESS("onValidateTextSuccess"),

    RETURN_TRANSLATION("returnTranslation"),

    SEND_PROMPT("sendPrompt"),

    RETURN_PICTURE_INFO("returnPictureInfo"),

    /**
     * The key writes "Feedback" as one word, as in ChatMessageGetType.FEED_BACK_SELECT_FILE
     * ("feedbackSelectFile").
     */
    RETURN_FEED_BACK_SELECT_FILE("returnFeedbackSelectFile"),

    RETURN_PICTURE_PREVIEW_INFO("returnPicturePreviewInfo"),

    /**
     * @KEY returnUserInfo 返回获取用户信息
     */
    RETURN_USER_INFO("returnUserInfo"),

    /**
     * @KEY returnContextUsage 返回获取上下文使用额度
     */
    RETURN_CONTEXT_USAGE("returnContextUsage"),

    /**
     * @KEY returnCheckUserProject 返回用户工程是否存在
     */
    RETURN_CHECK_USER_PROJECT("returnCheckUserProject"),

    /**
     * A "send"-prefixed key defined in this enum. ChatMessageGetType also defines "send"-prefixed
     * keys, so the prefix does not identify the enum.
     */
    SEND_CODE_INFO("sendCodeInfo"),

    SHOW_TRANSLATE_ON_TEXTAREA("showTranslateOnTextarea"),

    RETURN_WIDGETS("returnWidgets"),

    RETURN_PERSONAL_PROMPT("returnPersonalPrompt"),

    PLUGIN_LOAD_COMPLETE("pluginLoadComplete"),

    THEME_CHANGE("themeChange"),

    /**
     * @KEY returnAssetList 返回资产信息
     */
    RETURN_ASSET_LIST("returnAssetList"),

    /**
     * @KEY returnKnowledgeRepoList 返回情景下拉列表
     */
    RETURN_KNOWLEDGE_REPO_LIST("returnKnowledgeRepoList"),

    // 终端选择提示信息
    CONTEXT_TERMINAL_TIP_MESSAGE("showMessageInTextarea"),

    // 返回默认显示的文件
    CONTEXT_RETURN_DEFAULT_DISPLAY_FILES("returnDefaultDisplayFiles"),

    // 返回默认显示的文件夹
    CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS("returnDefaultDisplayFolders"),

    // 返回默认显示的提交
    CONTEXT_RETURN_DEFAULT_DISPLAY_COMMIT("returnDefaultDisplayCommit"),

    // 返回默认显示的符号
    CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL("returnDefaultDisplaySymbol"),

    // 返回默认显示的文件规则
    CONTEXT_RETURN_DISPLAY_RULES("returnDisplayRules"),

    // 返回默认显示的需求
    RETURN_DISPLAY_REQUIREMENTS("returnDisplayRequirements"),

    // 返回双创面板下拉列表
    RETURN_DISPLAY_FUNCTION_POINTS("returnDisplayFunctionPoints"),

    // 返回双创面板单选prompt
    RETURN_FUNCTION_POINT_PROMPT("returnFunctionPointPrompt"),

    // 返回搜索文件结果
    CONTEXT_RETURN_SEARCH_FILES("returnFileSearchResult"),

    // 返回搜索文件夹结果
    CONTEXT_RETURN_SEARCH_FOLDERS("returnFolderSearchResult"),

    // 返回搜索文件或文件夹结果
    CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS("returnFileAndFolderSearchResult"),

    // 返回搜索符号结果
    CONTEXT_RETURN_SYMBOL_SEARCH_RESULT("returnSymbolSearchResult"),

    // 返回单个文件大小验证是否通过
    CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT("returnValidateFileSizeResult"),

    // 返回搜索提交结果
    CONTEXT_RETURN_COMMIT_SEARCH_RESULT("returnCommitSearchResult"),

    // 返回获取文件大小结果
    CONTEXT_RETURN_FILE_SIZE("returnFileContentLength"),

    // 返回获取文件夹大小结果
    CONTEXT_RETURN_FOLDER_SIZE("returnFolderContentLength"),

    // 将上下文中选择的文件添加到 chat
    CONTEXT_ADD_FILE_TO_CHAT("addExplorerFileToChat"),

    // 返回校验拖拽文件的结果
    CONTEXT_RETURN_VALIDATE_DROPPED_FILE("returnValidateDroppedFile"),

    /**
     * Carries "showReLoginAnswer", a different stem from ChatMessageGetType.SEND_RE_LOGIN_MESSAGE
     * ("sendReLoginMessage").
     */
    SHOW_RE_LOGIN_ANSWER("showReLoginAnswer"),

    /**
     * 返回SSE结果信息
     */
    RETURN_SEE_RESPONSE("returnSSEResponse"),

    /**
     * 返回文件上传结果信息
     */
    RETURN_FILE_UPLOAD_RESULT("returnFileUploadResult"),

    /**
     * 返回logger开启状态
     */
    RETURN_LOGGER_STATUS("returnLoggerStatus"),

    /**
     * The key reverses the constant's word order: CHANGE_PLUGIN_CONFIG_STATUS carries
     * "pluginConfigChange".
     */
    CHANGE_PLUGIN_CONFIG_STATUS("pluginConfigChange"),

    /**
     * @KEY returnUserContact 返回获取用户系统语言
     */
    RETURN_USER_CONTACT("returnUserContact"),

    /**
     * @KEY returnInputMaxLength 返回当前最大输入长度
     */
    RETURN_INPUT_MAX_LENGTH("returnInputMaxLength"),

    /**
     * @KEY returnStepGuideStorage 返回步骤引导状态管理
     */
    RETURN_STEP_GUIDE_STORAGE("returnStepGuideStorage"),

    SET_FOCUS_ON_INPUT("setFocusOnInput"),

    /**
     * @KEY generalControlStatus 能力状态标识符
     */
    GENERAL_CONTROL_STATUS("generalControlStatus"),

    RETURN_PROMPT_TEMPLATE_LIST("returnPromptTemplateList"),

    RETURN_PUT_CARD_PROMPT_LIST("returnPutCardPromptList"),

    RETURN_RELEASE_NOTES("returnReleaseNotes"),

    RETURN_REQUIREMENT_SOURCE("returnRequirementSource"),

    /**
     * Has no stem partner among the ChatMessageGetType keys.
     */
    RETURN_FILE_REGEX("returnFileRegex"),

    RETURN_FILE_RELATIVE_PATH("returnFileRelativePath"),

    RETURN_FILES_BY_RELATIVE_PATH("returnFilesByRelativePath"),

    RETURN_SELECT_FILE_PATH("returnSelectFilePath"),

    /**
     * Carries "returnLoginInfo", while ChatMessageGetType.GET_LOGIN carries "getLoginUser". Their
     * stems differ despite similar constant names.
     */
    RETURN_LOGIN_USER("returnLoginInfo"),

    RETURN_MODEL_DEGRADATION_INFO("returnModelDegradationInfo"),

    RETURN_GIT_INFO("returnGitInfo"),

    /**
     * @KEY returnUserRoutingEnv 返回用户所在环境
     */
    RETURN_USER_ROUTING_ENV("returnUserRoutingEnv"),

    /**
     * 返回会话历史记忆
     */
    RETURN_HISTORY_LIST("returnHistoryList"),

    /**
     * 返回会话信息
     */
    RETURN_SESSION_INFO("returnSessionInfo"),

    /**
     * This and the next two constants differ only in the verb inside the key (Add, Delete,
     * Update). An exact key comparison is needed to tell the results apart.
     */
    RETURN_ADD_RULE_RESULT("returnAddRuleResult"),

    RETURN_DELETE_RULE_RESULT("returnDeleteRuleResult"),

    RETURN_UPDATE_RULE_RESULT("returnUpdateRuleResult"),

    RETURN_RULE_LIST("returnRuleList"),

    RETURN_PROJECT_RULE_LIST("returnProjectRuleList"),

    RETURN_SHORT_CUT_KEY_STRATEGY("returnShortCutKeyStrategy"),

    RETURN_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("returnInlineChatShortCutKeyStrategy"),

    RETURN_JUMP_TO_RULE_FILE_RESULT("returnJumpToRuleFileResult"),

    RETURN_SAVE_CONTENT("returnSaveContent"),

    /**
     * Carries "returnAutoApproval", which matches ChatMessageGetType.GET_AGENT_STATE
     * ("getAutoApproval") by stem. The constant name contains neither word.
     */
    RETURN_AGENT_STATE("returnAutoApproval"),

    RETURN_REMOTE_VECTOR_STORE_STATUS("returnRemoteVectorStoreStatus"),

    SHOW_NO_DIFF_TIPS("showNoDiffTips"),

    /**
     * The final constant closes the list with a semicolon, which must move if another constant is
     * appended.
     */
    SHOW_TIP("showTip");

    /**
     * Assigned once per constant and read by both toString and getType, so those two always return
     * the same string.
     */
    private final String type;


    /**
     * Runs once per constant at class initialization with its literal key, for example
     * "addResponse" for ADD_RESPONSE. It does not reject null or a key already used by another
     * constant.
     */
    ChatMessagePostType(String chatType) {
        type = chatType;
    }

    /**
     * Makes concatenation and String.valueOf produce the key instead of the constant name.
     * Enum.valueOf still expects names such as "SHOW_TIP" and throws IllegalArgumentException for
     * "showTip".
     */
    @Override
    public String toString() {
        return type;
    }

    /**
     * Returns the same key as toString.
     */
    public String getType() {
        return type;
    }
}
