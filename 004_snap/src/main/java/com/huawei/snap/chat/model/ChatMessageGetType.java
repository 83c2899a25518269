/*
 * Defines a closed set of message-type constants, each bound to one fixed camelCase key string
 * that its constructor stores in a single final field. Both toString and getType return that key,
 * so STOP_GENERATING prints as "stopGenerating" rather than as its constant name. Matching is
 * exact and case-sensitive, and a key is not always derivable from its constant name. That is why
 * callers compare against getType() instead of rebuilding the string. The constants carry no other
 * state and no mutable data, so the enum is read-only after class initialization.
 */
package com.huawei.snap.chat.model;

/**
 * 插件接收chatapp的消息类型
 */
public enum ChatMessageGetType {

    /**
     * @KEY addFreeTextQuestion 添加自由问答提问点击类型
     */
    ADD_QUESTION("addFreeTextQuestion"),

    /**
     * @KEY stopGenerating 停止生成消息
     */
    STOP_GENERATING("stopGenerating"),

    /**
     * @KEY copyText 正常复制点击类型
     */
    COPY_TEXT("copyText"),

    /**
     * @KEY copyImageToClipboard ocr复制类型，图片上复制按钮
     */
    COPY_IMAGE_TO_CLIPBOARD("copyImageToClipboard"),

    /**
     * @KEY rightClickPaste 右键粘贴结果
     */
    RIGHT_CLICK_PASTE("rightClickPaste"),

    /**
     * @KEY saveAsImage 单通回答另存为图片
     */
    SAVE_AS_IMAGE("saveAsImage"),


    /**
     * @KEY insertCode 插入代码点击类型
     */
    INSERT_CODE("insertCode"),

    /**
     * @KEY openNew 打开新文件
     */
    OPEN_NEW("openNew"),

    /**
     * @KEY openDiffView 打开对比视图
     */
    OPEN_DIFF_VIEW("openDiffView"),

    /**
     * @KEY sendCodeArray 插入所有代码
     */
    SEND_CODE_ARRAY("sendCodeArray"),

    /**
     * @KEY exportHistory 导出记忆
     */
    EXPORT_HISTORY("exportHistory"),

    /**
     * @KEY clearConversation 重置会话
     */
    CLEAR_CONVERSATION("clearConversation"),

    /**
     * @KEY webLoadComplete 网络加载完成
     */
    WEB_LOAD_COMPLETE("webLoadComplete"),

    /**
     * @KEY webDestroy 网络销毁
     */
    WEB_DESTROY("webDestroy"),

    /**
     * @KEY voteForAnswer 返回消息点赞/踩
     */
    VOTE_FOR_ANSWER("voteForAnswer"),

    /**
     * @KEY getHistoryMap 获取历史记录
     */
    GET_HISTORY_MAP("getHistoryMap"),

    /**
     * @KEY updateHistoryMap 更新历史记录
     */
    UPDATE_HISTORY_MAP("updateHistoryMap"),

    /**
     * @KEY setChatId 记忆编号
     */
    SET_CHAT_ID("setChatId"),

    /**
     * @KEY openUrlInEditor
     */
    OPEN_URL_IN_EDITOR("openUrlInEditor"),

    /**
     * @KEY shareContent 分享内容
     */
    SHARE_CONTENT("shareContent"),

    /**
     * @KEY login 登录
     */
    LOGIN("login"),

    /**
     * @KEY showDisclaimer 显示免责声明
     */
    SHOW_DISCLAIMER("showDisclaimer"),

    /**
     * @KEY agreeDisclaimer 同意免责声明
     */
    AGREE_DISCLAIMER("agreeDisclaimer"),

    /**
     * @KEY disagreeDisclaimer 不同意免责声明
     */
    DISAGREE_DISCLAIMER("disagreeDisclaimer"),

    /**
     * @KEY validateText 验证文本
     */
    VALIDATE_TEXT("validateText"),

    /**
     * @KEY executeCommand 执行命令
     */
    EXECUTE_COMMAND("executeCommand"),

    /**
     * @KEY showInformationMessage
     */
    SHOW_INFORMATION_MESSAGE("showInformationMessage"),

    /**
     * @KEY getTranslation 获取翻译
     */
    GETTRANSLATION("getTranslation"),

    /**
     * @KEY webviewLoadComplete
     */
    WEBVIEW_LOAD_COMPLETE("webviewLoadComplete"),

    /**
     * @KEY getInitConfigInfo 获取初始化加载信息
     */
    GET_INIT_CONFIG_INFO("getInitConfigInfo"),

    /**
     * @KEY getUserInfo 获取用户信息
     */
    GET_USER_INFO("getUserInfo"),

    /**
     * @KEY getContextUsage 获取上下文使用
     */
    GET_CONTEXT_USAGE("getContextUsage"),

    /**
     * @KEY sendThreatFunction 扫描威胁函数，威胁函数为数组
     */
    SEND_THREAT_FUNCTION("sendThreatFunction"),

    /**
     * @KEY getThreatFunction 获取威胁函数
     */
    GET_THREAT_FUNCTION("getThreatFunction"),

    /**
     * @KEY getUpdateStep 获取更新的步骤
     */
    GET_UPDATE_STEP("getUpdateStep"),

    /**
     * @KEY jumpToBrowser 跳转浏览器
     */
    JUMP_TO_BROWSER("jumpToBrowser"),

    /**
     * @KEY dottingAccept 用户点击了接受修复
     */
    DOTTING_ACCEPT("dottingAccept"),

    /**
     * @KEY getGenerateDT 获取生成的dt
     */
    GET_GENERATE_DT("getGenerateDT"),

    /**
     * @KEY jumpToWebDialog 跳转网页获取AK/SK
     */
    JUMP_TO_WEB_DIALOG("jumpToWebDialog"),

    /**
     * @KEY closeWebDialog 关闭网页窗口
     */
    CLOSE_WEB_DIALOG("closeWebDialog"),

    /**
     * @KEY sendGenerateDT
     */
    SEND_GENERATE_DT("sendGenerateDT"),

    /**
     * @KEY cloudDragonTokenExpired 临时令牌过期
     */
    CLOUD_DRAGON_TOKEN_EXPIRED("cloudDragonTokenExpired"),

    /**
     * @KEY widgetException 卡片发生异常
     */
    WIDGET_EXCEPTION("widgetException"),

    /**
     * @KEY getUserWidgets 获取卡片
     */
    GET_USER_WIDGETS("getUserWidgets"),

    /**
     * Key "getWidgets" differs from GET_USER_WIDGETS ("getUserWidgets") by one word, so only an
     * exact string comparison tells the two apart.
     */
    GET_WIDGETS("getWidgets"),

    /**
     * @KEY widgetTransmissionMessage 向卡片发送消息
     */
    WIDGET_TRANSMISSION_MESSAGE("widgetTransmissionMessage"),

    /**
     * @KEY widgetExceptionMessage 向卡片发送异常消息
     */
    WIDGET_EXCEPTION_MESSAGE("widgetExceptionMessage"),

    /**
     * @KEY saveToCache
     */
    SAVE_TO_CACHE("saveToCache"),

    /**
     * @KEY getCacheByKey
     */
    GET_CACHE_BY_KEY("getCacheByKey"),

    /**
     * @KEY queryLocalASTResult
     */
    QUERY_LOCAL_AST_RESULT("queryLocalASTResult"),

    /**
     * @KEY sendLocalASTResult
     */
    SEND_LOCAL_AST_RESULT("sendLocalASTResult"),

    /**
     * @KEY queryLocalASTId
     */
    QUERY_LOCAL_AST_ID("queryLocalASTId"),

    /**
     * @KEY sendRequest
     */
    SEND_REQUEST("sendRequest"),

    /**
     * @KEY returnRequest
     */
    RETURN_REQUEST("returnRequest"),

    /**
     * @KEY sendLocalASTId
     */
    SEND_LOCAL_AST_ID("sendLocalASTId"),

    /**
     * @KEY sendCacheValue
     */
    SEND_CACHE_VALUE("sendCacheValue"),

    /**
     * @KEY dottingRequest 消息数采
     */
    DOTTING_REQUEST("dottingRequest"),

    /**
     * @KEY dottingRequestAccept 消息数采接受用户操作
     */
    DOTTING_REQUEST_ACCEPT("dottingRequestAccept"),

    /**
     * @KEY modelRequest 消息sse请求
     */
    MODEL_REQUEST("modelRequest"),

    /**
     * @KEY dottingRequestGTS 消息GTS数采
     */
    DOTTING_REQUEST_GTS("dottingRequestGTS"),

    /**
     * @KEY sendDotRequestForWidget widget请求埋点
     */
    DOT_REQUEST_FOR_WIDGET("sendDotRequestForWidget"),

    /**
     * The key keeps the mixed-case "GPTs"; a case-insensitive or uppercase comparison would not
     * match it. ChatMessagePostType.RETURN_PROMPT_GPTS_LIST uses the same stem.
     */
    GET_PROMPT_GPTS_LIST("getPromptGPTsList"),

    /**
     * Shares the "AgentDetailInfo" stem with ChatMessagePostType.RETURN_AGENT_DETAIL_INFO.
     */
    GET_AGENT_DETAIL_INFO("getAgentDetailInfo"),

    GET_AGENT_CONFIG("getAgentConfig"),

    /**
     * Key stem matches ChatMessagePostType.RETURN_CUSTOMIZE_PERSONAL_PROMPT, not
     * ChatMessagePostType.RETURN_PERSONAL_PROMPT ("returnPersonalPrompt").
     */
    GET_CUSTOMIZE_PERSONAL_PROMPT("getCustomizePersonalPrompt"),

    UPDATE_CUSTOMIZE_PERSONAL_PROMPT("updateCustomizePersonalPrompt"),

    SEND_SELECTED_GPT("sendSelectedGpt"),

    GET_LAST_SELECT_GPT("getLastSelectGpt"),

    /**
     * Differs from GET_AGENT_CONFIG only by the "Cache" suffix. Keys are distinct strings, so the
     * two are never interchangeable.
     */
    GET_AGENT_CONFIG_CACHE("getAgentConfigCache"),

    STORE_AGENT_CONFIG("storeAgentConfig"),

    USER_COMPLAINT("userComplaint"),

    OPEN_WEB_PAGE_ON_EDITOR("openWebPageOnEditor"),

    QUERY_FILE_SELECTOR("queryFileSelector"),

    SELECT_PICTURE("selectPicture"),

    /**
     * The key spells "feedback" as one word although the constant splits it into FEED_BACK.
     * Deriving the key from the name would produce the wrong string.
     */
    FEED_BACK_SELECT_FILE("feedbackSelectFile"),

    PREVIEW_PICTURE("previewPicture"),

    /**
     * The constant ends in FILEPATH but the key capitalizes "FilePath". The stem matches
     * ChatMessagePostType.RETURN_SELECT_FILE_PATH ("returnSelectFilePath").
     */
    SEND_SELECT_FILEPATH("sendSelectFilePath"),

    SEND_FIRST_RENDER_TIME("sendFirstRenderTime"),

    /**
     * @KEY sendResponseDoneInfo 发送回复结束信息
     */
    SEND_RESPONSE_DONE_INFO("sendResponseDoneInfo"),

    /**
     * @KEY getUserContact 获取用户信息
     */
    GET_USER_CONTACT("getUserContact"),

    SEND_FEEDBACK("sendFeedback"),

    /**
     * Shares its stem with ChatMessagePostType.RETURN_KNOWLEDGE_REPO_LIST.
     */
    GET_KNOWLEDGE_REPO_LIST("getKnowledgeRepoList"),

    GET_ASSET_LIST("getAssetList"),

    // 选择终端
    CONTEXT_SELECT_TERMINAL("selectTerminal"),

    // 获取默认显示的文件
    CONTEXT_GET_DEFAULT_DISPLAY_FILES("getDefaultDisplayFiles"),

    // 获取默认显示的文件夹
    CONTEXT_GET_DEFAULT_DISPLAY_FOLDERS("getDefaultDisplayFolders"),

    // 获取默认显示的提交
    CONTEXT_GET_DEFAULT_DISPLAY_COMMIT("getDefaultDisplayCommit"),

    // 获取默认显示的符号
    CONTEXT_GET_DEFAULT_DISPLAY_SYMBOL("getDefaultDisplaySymbol"),

    // 获取默认显示的文件规则
    CONTEXT_GET_DISPLAY_RULES("getDisplayRules"),

    // 获取默认显示的需求
    CONTEXT_GET_DISPLAY_REQS("getDisplayRequirements"),

    // 获取先知面板下拉列表
    CONTEXT_GET_DISPLAY_FUNCTION_POINTS("getDisplayFunctionPoints"),

    // 获取先知面板单选promp
    CONTEXT_GET_FUNCTION_POINT_PROMPT("getFunctionPointPrompt"),

    // 搜索文件
    CONTEXT_SEARCH_FILES("searchFile"),

    // 搜索文件夹
    CONTEXT_SEARCH_FOLDERS("searchFolder"),

    // 搜索文件或文件夹
    CONTEXT_SEARCH_FILES_AND_FOLDERS("searchFileAndFolder"),

    // 搜索提交
    CONTEXT_SEARCH_COMMIT("searchCommit"),

    // 搜索文件中的符号
    CONTEXT_SEARCH_SYMBOL("getSymbolSearchResult"),

    // 校验文件大小
    CONTEXT_VALIDATE_FILE_SIZE("validateFileSize"),

    // 获取文件大小
    CONTEXT_GET_FILE_SIZE("getFileContentLength"),

    // 获取文件夹大小
    CONTEXT_GET_FOLDER_SIZE("getFolderContentLength"),

    // 查看文件/得到文件路径
    CONTEXT_REF_FILE("openReferencedFile"),

    // 校验拖拽的文件是否合法
    CONTEXT_VALIDATE_DROPPED_FILE("validateDroppedFile"),

    // 根据文件路径跳转到对应地址
    JUMP_FILE_ADDRESS("jumpFileAddress"),

    // 跳转到文件中的符号
    JUMP_TO_SYMBOL_IN_FILE("jumpToSymbolInFile"),

    /**
     * @KEY collectCodeReviewOptions 获取codereview的options
     */
    COLLECT_CODE_REVIEW_OPTIONS("collectCodeReviewOptions"),

    /**
     * @KEY createWorkspace 新建工作区
     */
    CREATE_WORKSPACE("createWorkspace"),

    /**
     * @KEY sendReLoginMessage 发送重新登录消息
     */
    SEND_RE_LOGIN_MESSAGE("sendReLoginMessage"),

    /**
     * @KEY jumpToBrowserForSite 打开插件的browser窗口，跳转链接用
     */
    JUMP_TO_BROWSER_FOR_SITE("jumpToBrowserForSite"),

    /**
     * @KEY updateModelInfo 刷新界面模式信息
     */
    UPDATE_MODEL_INFO("updateModelInfo"),

    /**
     * @KEY 发送abort事件通知前端中止流式请求
     */
    ABORT("abort"),

    /**
     * @KEY 根据当前窗口统计插件高度
     */
    HEIGHT("height"),

    /**
     * @KEY input 获取搜索输入框的字符串
     */
    INPUT("input"),

    /**
     * @KEY 重新再问
     */
    REGENERATE("regenerate"),

    /**
     * @KEY 提交问句
     */
    SUBMIT("submit"),

    /**
     * @KEY 点赞踩调整UI为踩图标
     */
    VOTE("vote"),

    /**
     * @KEY 向后端传递点赞点踩反馈
     */
    ACCEPT("accept"),

    /**
     * @KEY 发送界面展开/收起状态
     */
    STATUS("status"),

    /**
     * @KEY 发送界面切页会话情况
     */
    PAGINATE("paginate"),

    /**
     * @KEY 登录和切换人员时点击了使用无配套登录
     */
    LOGIN_WITHOUT_TOOLKIT("loginWithOutToolkit"),

    /**
     * @KEY 登出
     */
    LOGOUT("logout"),

    /**
     * @KEY 取消登录
     */
    CANCEL_LOGIN("cancelLogin"),

    /**
     * @KEY 获取当前登录人员
     */
    GET_LOGIN("getLoginUser"),

    /**
     * @KEY 获取当前模型最大输入限制
     */
    GET_INPUT_MAX_LENGTH("getInputMaxLength"),

    /**
     * @KEY 知识问答退出
     */
    EXIT("exit"),

    /**
     * @KEY 传递SSE请求参数
     */
    SEND_SSE_REQUEST("sendSSERequest"),

    /**
     * @KEY 传递打开文件上传对话框的请求
     */
    OPEN_FILE_DIALOG_TO_UPLOAD("openFileDialogToUpload"),

    /**
     * @KEY 获取步骤引导用户状态管理
     */
    GET_STEP_GUIDE_STORAGE("getStepGuideStorage"),

    /**
     * @KEY 更新步骤引导用户状态管理
     */
    UPDATE_STEP_GUIDE_STORAGE("updateStepGuideStorage"),

    /**
     * Shares its stem with ChatMessagePostType.RETURN_PROMPT_TEMPLATE_LIST.
     */
    GET_PROMPT_TEMPLATE_LIST("getPromptTemplateList"),

    GET_PUT_CARD_PROMPT_LIST("getPutCardPromptList"),

    UPDATE_PLUGIN("updatePlugin"),

    SHOW_RELEASE_NOTES_SUCCESS("showReleaseNotesSuccess"),

    /**
     * Shares its stem with ChatMessagePostType.RETURN_INIT_PAGE_CASE_DATA.
     */
    GET_INIT_PAGE_CASE_DATA("getInitPageCaseData"),

    SAVE_GENERATE_CONTENT("saveGenerateContent"),

    EXECUTE_TOOL("executeTool"),

    /**
     * @KEY navigateToMethod 根据方法签名跳转到对应文件和方法
     */
    NAVIGATE_TO_METHOD("navigateToMethod"),

    /**
     * "getFileRelativePath" (one file) and QUERY_FILES_BY_RELATIVE_PATH's
     * "queryFilesByRelativePath" (plural) are separate keys. ChatMessagePostType has a matching
     * return key for each.
     */
    GET_FILE_RELATIVE_PATH("getFileRelativePath"),

    QUERY_FILES_BY_RELATIVE_PATH("queryFilesByRelativePath"),

    /**
     * @KEY getRequirementSource 根据关键词获取需求来源
     */
    GET_REQUIREMENT_SOURCE("getRequirementSource"),

    /**
     * @KEY updateRequirementSource 移除或新增需求信息
     */
    UPDATE_REQUIREMENT_SOURCE("updateRequirementSource"),

    /**
     * @KEY getPublicMethod 获取公共方法
     */
    GET_PUBLIC_METHOD("getPublicMethod"),

    /**
     * The key begins with "return" yet belongs to this enum. The prefix of a key therefore does
     * not tell which of the two enums defines it.
     */
    RETURN_PUBLIC_METHOD_LIST("returnPublicMethodList"),

    FIX_AND_COMPILE_BY_USER("fixAndCompileByUser"),

    /**
     * Another "return"-prefixed key in this enum. Its constant spells "DT" in caps while the key
     * uses "Dt".
     */
    RETURN_COMPILE_DT_RESULT("returnCompileDtResult"),

    /**
     * @KEY changeGpt 修改gptId
     */
    CHANGE_GPT("changeGpt"),

    /**
     * The key capitalizes "DTAgent", so it must be sent and matched in exactly that case.
     */
    UPDATE_DTAGENT_RULES_CONFIG("updateDTAgentRulesConfig"),

    GET_DTAGENT_RULES_CONFIG("getDTAgentRulesConfig"),

    /**
     * Constant name and key share no words: GET_AGENT_STATE carries "getAutoApproval". The key
     * stem matches ChatMessagePostType.RETURN_AGENT_STATE ("returnAutoApproval").
     */
    GET_AGENT_STATE("getAutoApproval"),

    /**
     * Carries "updateAutoApproval", the update counterpart of GET_AGENT_STATE's key.
     */
    UPDATE_AGENT_STATE("updateAutoApproval"),

    CHECK_BUILD_CODEBASE("checkBuildCodebase"),

    GET_TECH_STACK("getTechStack"),

    /**
     * @KEY returnBuildCodebaseResult 返回本地codebase结果
     */
    RETURN_BUILD_CODEBASE_RESULT("returnBuildCodebaseResult"),

    /**
     * @KEY returnCodebaseResult 返回codebase结果
     */
    RETURN_CODEBASE_RESULT("returnCodebaseResult"),

    /**
     * A "return"-prefixed key defined here rather than in ChatMessagePostType.
     */
    RETURN_LIST_FILES_RESULT("returnListFilesResult"),

    RETURN_SEARCH_FILES_RESULT("returnSearchFilesResult"),

    UPDATE_ASK_AGENT_STATUS("updateAskAgentStatus"),

    /**
     * Paired by stem with RETURN_NAVIGATE_TO_FILE two constants below, both in this enum.
     */
    NAVIGATE_TO_FILE("navigateToFile"),

    RETURN_NAVIGATE_TO_FILE("returnNavigateToFile"),

    /**
     * @KEY stageGenerateContent 阶段生成内容，带diff
     */
    STAGE_GENERATE_CONTENT("stageGenerateContent"),

    /**
     * @KEY rejectGenerateContent 取消生成内容
     */
    REJECT_GENERATE_CONTENT("rejectGenerateContent"),

    RETURN_GENERATE_FILELIST("returnGenerateFileList"),

    CLEAR_GENERATE_CONTENT("clearGenerateContent"),

    OPEN_DIFF_PREVIEW("openDiffPreview"),

    PREVIEW_REQUIREMENT("previewRequirement"),

    GET_EXPERT_ATTRIBUTE("getExpertAttribute"),

    /**
     * Pairs by stem with GET_EXPERT_ATTRIBUTE but adds "Parsed", so the two keys do not share a
     * simple get/return stem.
     */
    RETURN_PARSED_EXPERT_ATTRIBUTE("returnParsedExpertAttribute"),

    GET_DIFF_VIEW_PREVIEW("getDiffViewPreview"),

    RETURN_DIFF_VIEW_PREVIEW("returnDiffViewPreview"),

    UPDATE_DIFF_VIEW_PREVIEW("updateDiffViewPreview"),

    /**
     * GET_, UPDATE_ and RETURN_CODEBASE_CONFIG form a trio whose keys differ only in their leading
     * verb.
     */
    GET_CODEBASE_CONFIG("getCodebaseConfig"),

    UPDATE_CODEBASE_CONFIG("updateCodebaseConfig"),

    RETURN_CODEBASE_CONFIG("returnCodebaseConfig"),

    REFRESH_CLOUD_CODEBASE_STATUS("refreshCloudCodebaseStatus"),

    RETURN_CODEBASE_SEARCH_RESULT("returnCodebaseSearchResult"),

    RETURN_RAG_SEARCH_RESULT("returnRagSearchResult"),

    RETURN_CLOUD_CODEBASE_SEARCH_RESULT("returnCloudCodebaseSearchResult"),

    RETURN_CODEBASE_PROGRESS("returnCodebaseProgress"),

    BUILD_CODEBASE("buildCodebase"),

    /**
     * "returnBuildCodebase" differs from RETURN_BUILD_CODEBASE_RESULT's
     * "returnBuildCodebaseResult" only by the suffix. A prefix or startsWith match would confuse
     * them.
     */
    RETURN_BUILD_CODEBASE("returnBuildCodebase"),

    CLEAR_CODEBASE("clearCodebase"),

    RETURN_CLEAR_CODEBASE("returnClearCodebase"),

    OPEN_MARKETPLACE("openMarketplace"),

    GET_MARKETPLACE_INSTALLED("getMarketplaceInstalled"),

    RETURN_MARKETPLACE_INSTALLED("returnMarketplaceInstalled"),

    /**
     * Shares its stem with ChatMessagePostType.RETURN_RULE_LIST. GET_PROJECT_RULE_LIST likewise
     * pairs with RETURN_PROJECT_RULE_LIST.
     */
    GET_RULE_LIST("getRuleList"),

    OPERATE_RULE("operateRule"),

    GET_PROJECT_RULE_LIST("getProjectRuleList"),

    CHECK_REMOTE_VECTOR_STORE_STATUS("checkRemoteVectorStoreStatus"),

    STORE_CODEBASE_SEARCH("storeCodebaseSearch"),

    LOCAL_DELETE_INDEX("localDeleteIndex"),

    LOCAL_REINDEXING("localReindexing"),

    LOCAL_SYNC_UPDATE_INDEX("localSyncUpdateIndex"),

    LOCAL_PAUSE_INDEX("localPauseIndex"),

    LOCAL_RESTART_INDEX("localRestartIndex"),

    LOCAL_START_INDEX("localStartIndex"),

    LOCAL_INDEX_AUTO_UPDATE("localIndexAutoUpdate"),

    EDIT_IGNORE_INDEX_FILE("editIgnoreIndexFile"),

    VIEW_LOCAL_IGNORED_FILE("viewLocalIgnoredFile"),

    /**
     * The verb is "query", while ChatMessagePostType uses RETURN_GIT_INFO ("returnGitInfo").
     */
    QUERY_GIT_INFO("queryGitInfo"),

    /**
     * This and the three constants after it match by stem the two shortcut-strategy return keys in
     * ChatMessagePostType.
     */
    UPDATE_SHORT_CUT_KEY_STRATEGY("updateShortCutKeyStrategy"),

    GET_SHORT_CUT_KEY_STRATEGY("getShortCutKeyStrategy"),

    UPDATE_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("updateInlineChatShortCutKeyStrategy"),

    GET_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("getInlineChatShortCutKeyStrategy"),

    /**
     * The key is "mergingCode" with no "agent" part, unlike the constant name.
     */
    AGENT_MERGING_CODE("mergingCode"),

    ON_INLINE_CHAT_TYPE_CHANGE("onInlineChatTypeChange"),

    INLINE_CHAT_INPUT_FOCUS("inlineChatInputFocus"),

    /**
     * Shares its stem with ChatMessagePostType.RETURN_CHECK_USER_PROJECT.
     */
    CHECK_USER_PROJECT("checkUserProject"),

    CREATE_PROJECT("createProject"),

    /**
     * Carries "getHistoryList", which is distinct from GET_HISTORY_MAP's "getHistoryMap". Its stem
     * matches ChatMessagePostType.RETURN_HISTORY_LIST.
     */
    GET_CHAT_SESSION_HISTORY("getHistoryList"),

    /**
     * Carries "getSessionInfo", which matches ChatMessagePostType.RETURN_SESSION_INFO by stem. The
     * update and delete keys below reuse the same "SessionInfo" stem.
     */
    GET_CHAT_SESSION("getSessionInfo"),

    UPDATE_CHAT_SESSION("updateSessionInfo"),

    DELETE_CHAT_SESSION("deleteSessionInfo"),

    /**
     * The last constant ends the list with a semicolon. A constant appended after it must take
     * over that semicolon and leave a comma here.
     */
    ADD_BASH_OUTPUT("addBashOutput");

    /**
     * Set once per constant in the constructor and never reassigned. toString and getType both
     * read it, so they always agree.
     */
    private final String type;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization, taking the literal in that constant's parentheses. For example, ADD_QUESTION
     * receives "addFreeTextQuestion". No check is made for null or for a key reused by another
     * constant.
     */
    ChatMessageGetType(String chatType) {
        type = chatType;
    }

    /**
     * With toString overridden, string concatenation and String.valueOf yield the key, for example
     * "copyText" for COPY_TEXT. name() still returns "COPY_TEXT". Enum.valueOf matches constant
     * names, so valueOf("copyText") throws IllegalArgumentException.
     */
    @Override
    public String toString() {
        return type;
    }

    /**
     * Returns the same key as toString. Use it where the intent is to read the key explicitly.
     */
    public String getType() {
        return type;
    }
}
