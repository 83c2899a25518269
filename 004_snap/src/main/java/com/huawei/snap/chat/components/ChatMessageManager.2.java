package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.gts.common.dboperate.service.impl.LangChainServiceImpl;
import com.huawei.gts.common.dto.LangChainDTO;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.util.AgentCodebaseUtils;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.postprocess.WorkspaceNewUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.service.CacheService;
import com.huawei.snap.chat.service.ExpertisesService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.CodeMatePutCardUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.codebase.service.AgentCodebaseService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each JSON message posted by the chat webview to one handler, chosen by its "type" field.
 * Each branch returns once its handler is called, so exactly one handler runs per message. Types
 * that match no branch are logged as errors and then dropped. The field values read here (chatId,
 * attempt, actionQuestion) belong to this manager, so they carry over between messages.
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private ShowComplainInterfaceDialog showComplainInterfaceDialog;

    private Project myProject;

    private String myChatId; // 当前对话框的chatId

    /**
     * Answer attempt number for the current question. A new question resets it to 1, and a
     * re-answer raises it or overwrites it, so it is only meaningful after at least one
     * ADD_QUESTION.
     */
    private int attempt;

    private String currentAgentId;

    private String actionQuestion; // 执行action指令时，保存用户的question

    private ShowWebDialog showWebDialog;

    public void handleMessage(@NotNull String message) {
        // Parsing happens before the try block below, so a message that is not valid JSON throws
        // out of this method to the caller instead of being logged by the catch at the end.
        JSONObject jsonObjectMessage = JSONObject.parseObject(message);

        String messageValue = jsonObjectMessage.getString("value");
        String messageType = jsonObjectMessage.getString("type");
        String messageAnswerId = jsonObjectMessage.getString("answerId");
        String messageChatId = jsonObjectMessage.getString("chatId");
        String utFilePath = jsonObjectMessage.getString("test_FilePath");
        String menuTask = jsonObjectMessage.getString("menuTask");
        String messageData = jsonObjectMessage.getString("data");
        // A missing "inline" key yields a null Boolean, which is treated as false. Because the
        // local is assigned once, it is effectively final and can be captured by the pooled-thread
        // lambdas further down.
        boolean inline = jsonObjectMessage.getBoolean("inline") != null ? jsonObjectMessage.getBoolean("inline") : false;
        // getBooleanValue returns false when the key is absent, so a message without
        // "needCheckLogin" skips the login check.
        boolean isNeedCheckLogin = jsonObjectMessage.getBooleanValue("needCheckLogin");

        try {
            // 提问
            if (ChatMessageGetType.ADD_QUESTION.getType().equals(messageType)) {
                log.info("chat answer question");
                // Runs before getValueMap, so the value map is built after the webview payload has
                // been handed over.
                setJsonObjectFromWebview(jsonObjectMessage);
                Map<String, Object> valueMap = ChatMessageUtil.getValueMap(myProject, jsonObjectMessage);
                // Both keys are optional: an absent "reAnswer" reads as false and an absent
                // "attempt" reads as 0.
                boolean isReAnswer = jsonObjectMessage.getBooleanValue("reAnswer");
                int attemptFromMessage = jsonObjectMessage.getIntValue("attempt");
                if (isReAnswer) {
                    // A re-answer without an explicit attempt increments the stored count (2
                    // becomes 3). An explicit value replaces it (attempt 5 gives 5). Any new
                    // question resets the count to 1.
                    attempt = attemptFromMessage == 0 ? attempt + 1 : attemptFromMessage;
                } else {
                    attempt = 1;
                }
                // Written after getValueMap, so these two entries override any "attempt" or
                // "reAnswer" that the map may already contain.
                valueMap.put("attempt", attempt);
                valueMap.put("reAnswer", isReAnswer);

                // The knowledge-repo search tool is initialised before the question is sent, so it
                // is ready when the code agent handles this question.
                if (AgentUtil.isCodeAgent(jsonObjectMessage.getString("agentId"))) {
                    CodeAgentService.getInstance(myProject).initKnowledgeRepoSearchTool();
                }
                // A question with no "value" is sent as an empty string, not null.
                addQuestion(myProject, messageValue == null ? "" : messageValue, valueMap);
                return;
            }
            // 登录
            if (ChatMessageGetType.LOGIN.getType().equals(messageType) || ChatMessageGetType.SEND_RE_LOGIN_MESSAGE.getType().equals(messageType)) {
                log.info("chat login");
                login(messageValue);
                return;
            }
            // 注销
            if (ChatMessageGetType.LOGOUT.getType().equals(messageType)) {
                log.info("chat logout");
                logout();
                return;
            }
            // 不通过toolkit登录
            if (ChatMessageGetType.LOGIN_WITHOUT_TOOLKIT.getType().equals(messageType)) {
                log.info("chat login without toolkit");
                ChatMessageService.getInstance().loginWithoutToolkit(myProject, messageData);
                return;
            }
            // 取消登录
            if (ChatMessageGetType.CANCEL_LOGIN.getType().equals(messageType)) {
                log.info("cancel login");
                ChatMessageService.getInstance().cancelLogin(myProject);
                return;
            }
            // 获取登录信息
            if (ChatMessageGetType.GET_LOGIN.getType().equals(messageType)) {
                log.info("chat get login info");
                ChatMessageService.getInstance().sendLoginInfo(myProject);
                return;
            }
            // 显示免责声明
            if (ChatMessageGetType.SHOW_DISCLAIMER.getType().equals(messageType)) {
                log.info("chat show disclaimer");
                ChatMessageService.getInstance().jumpToDisClaimer();
                return;
            }
            // 同意免责声明
            if (ChatMessageGetType.AGREE_DISCLAIMER.getType().equals(messageType)) {
                // Records the user's choice immediately; nothing is sent back to the webview from
                // here.
                LoginService.getInstance().setServiceStatement(true);
                return;
            }
            // 不同意免责声明
            if (ChatMessageGetType.DISAGREE_DISCLAIMER.getType().equals(messageType)) {
                LoginService.getInstance().setServiceStatement(false);
                return;
            }
            // 获取历史对话
            if (ChatMessageGetType.GET_HISTORY_MAP.getType().equals(messageType)) {
                log.info("get chat history");
                postLocalHistoryFile();
                return;
            }
            // 更新历史对话内容
            if (ChatMessageGetType.UPDATE_HISTORY_MAP.getType().equals(messageType)) {
                log.info("update chat history");
                updateLocalHistoryFile(messageValue);
                return;
            }
            // 获取历史对话列表
            if (ChatMessageGetType.GET_CHAT_SESSION_HISTORY.getType().equals(messageType)) {
                log.info("get chat history");
                getChatSessionHistory();
                return;
            }
            // 获取某次历史对话详情
            if (ChatMessageGetType.GET_CHAT_SESSION.getType().equals(messageType)) {
                log.info("get chat info");
                getChatSession(jsonObjectMessage);
                return;
            }
            // 更新某次历史对话
            if (ChatMessageGetType.UPDATE_CHAT_SESSION.getType().equals(messageType)) {
                log.info("update chat info");
                updateChatSession(jsonObjectMessage);
                return;
            }
            // 删除某次历史对话
            if (ChatMessageGetType.DELETE_CHAT_SESSION.getType().equals(messageType)) {
                log.info("delete chat info");
                deleteChatSession(messageChatId);
                return;
            }
            // 更新chatID
            if (ChatMessageGetType.SET_CHAT_ID.getType().equals(messageType)) {
                log.info("update chatId");
                setChatID(messageChatId);
                return;
            }
            // 停止回答
            if (ChatMessageGetType.STOP_GENERATING.getType().equals(messageType)) {
                log.info("chat stop answer");
                ChatMessageService.getInstance().stopAnswer(myProject, false);
                return;
            }
            // 复制代码文本
            if (ChatMessageGetType.COPY_TEXT.getType().equals(messageType)) {
                log.info("chat copy code");
                copyText(jsonObjectMessage);
                return;
            }
            // 复制图片到剪贴板
            if (ChatMessageGetType.COPY_IMAGE_TO_CLIPBOARD.getType().equals(messageType)) {
                log.info("chat copy image to clipboard");
                // Clipboard work is deferred with invokeLater onto the UI thread. Any exception it
                // throws happens after this method has returned, so the catch below does not see
                // it.
                ApplicationManager.getApplication().invokeLater(() -> copySvgToClipboard(messageValue, jsonObjectMessage.getString("themeColor")));
                return;
            }
            // 右键粘贴
            if (ChatMessageGetType.RIGHT_CLICK_PASTE.getType().equals(messageType)) {
                // The paste text is read and returned later on the UI thread, not on the calling
                // thread.
                ApplicationManager.getApplication().invokeLater(() -> returnRightClickPasteText(myProject));
                return;
            }
            // 另存为图片
            if (ChatMessageGetType.SAVE_AS_IMAGE.getType().equals(messageType)) {
                log.info("chat message save as image");
                ApplicationManager.getApplication().invokeLater(() -> saveAsImage(messageValue, jsonObjectMessage.getString("title")));
                return;
            }
            // 插入代码到光标位置
            if (ChatMessageGetType.INSERT_CODE.getType().equals(messageType)) {
                log.info("chat insert code");
                insertCode(messageValue, menuTask, utFilePath, jsonObjectMessage.getString("requestId"));
                return;
            }
            // 在新文件中打开代码
            if (ChatMessageGetType.OPEN_NEW.getType().equals(messageType)) {
                log.info("chat open new file");
                openNewFile(messageValue, utFilePath, menuTask, jsonObjectMessage.getString("requestId"));
                return;
            }
            // 打开差异对比
            if (ChatMessageGetType.OPEN_DIFF_VIEW.getType().equals(messageType)) {
                String requestId = jsonObjectMessage.getString("requestId");
                int index = jsonObjectMessage.getIntValue("index");
                String sourceFilePath = jsonObjectMessage.getString("sourceFilePath");
                openDiffView(requestId, index, sourceFilePath);
                return;
            }
            // 将markdown内容保存到文件中
            if (ChatMessageGetType.EXPORT_HISTORY.getType().equals(messageType)) {
                log.info("chat export history");
                saveMarkdown(jsonObjectMessage.getString("markdown"), jsonObjectMessage.getString("title"));
                return;
            }
            // 投票
            if (ChatMessageGetType.VOTE_FOR_ANSWER.getType().equals(messageType)) {
                log.info("chat vote");
                voteForAnswer(myProject, messageAnswerId, jsonObjectMessage);
                return;
            }
            // 分享内容打点
            if (ChatMessageGetType.SHARE_CONTENT.getType().equals(messageType)) {
                shareContentDotting(jsonObjectMessage);
                return;
            }
            // 清空当前阶段内容
            if (ChatMessageGetType.CLEAR_CONVERSATION.getType().equals(messageType)) {
                log.info("chat clear conversation and clear stage content");
                refreshConversation(messageValue);
                return;
            }
            // 网页加载完成
            if (ChatMessageGetType.WEB_LOAD_COMPLETE.getType().equals(messageType)) {
                log.info("chat web load complete");
                sendWebLoadCompleteMessage();
                return;
            }
            // 网页销毁
            if (ChatMessageGetType.WEB_DESTROY.getType().equals(messageType)) {
                log.info("chat web destroy");
                onWebDestroy();
                return;
            }
            // 验证输入文本框的字符长度
            if (ChatMessageGetType.VALIDATE_TEXT.getType().equals(messageType)) {
                log.info("chat validate text length");
                validateText(myProject, jsonObjectMessage);
                return;
            }
            // 执行编辑器右键菜单上的action
            if (ChatMessageGetType.EXECUTE_COMMAND.getType().equals(messageType)) {
                log.info("chat execute action");
                // The question is stored before the action runs so that code reached through
                // executeChatAction can read it from this manager.
                actionQuestion = jsonObjectMessage.getString("question");
                ActionUtil.executeChatAction(myProject, messageValue, jsonObjectMessage);
                return;
            }
            // 显示提示信息
            if (ChatMessageGetType.SHOW_INFORMATION_MESSAGE.getType().equals(messageType)) {
                log.info("chat show select text message");
                showTextRequiredMessage(messageValue, isNeedCheckLogin);
                return;
            }
            // 获取翻译
            if (ChatMessageGetType.GETTRANSLATION.getType().equals(messageType)) {
                log.info("chat show select text getTranslation");
                // Receives the raw message string, not the parsed object.
                ChatMessageUtil.getReturnTranslation(myProject, message);
                return;
            }

            if (ChatMessageGetType.GET_INIT_CONFIG_INFO.getType().equals(messageType)) {
                log.info("chat show select text getInitPagePng");
                sendInitConfigInfo(myProject);
                return;
            }
            if (ChatMessageGetType.GET_USER_INFO.getType().equals(messageType)) {
                log.info("chat show select text getToken");
                ChatMessageService.getInstance().getUserInfo(myProject, messageValue);
                return;
            }

            // 获取上下文使用状况
            if (ChatMessageGetType.GET_CONTEXT_USAGE.getType().equals(messageType)){
                // Executed on a pooled thread so the caller is not blocked. Failures inside the
                // task are not covered by this method's catch.
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getContextUsage(myProject);
                });
                return;
            }

            // 检测用户project
            if (ChatMessageGetType.CHECK_USER_PROJECT.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().checkUserProject(myProject);
                });
                return;
            }

            // 创建project
            if (ChatMessageGetType.CREATE_PROJECT.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().createUserDefaultProject(myProject);
                });
                return;
            }

            // 投诉
            if (ChatMessageGetType.USER_COMPLAINT.getType().equals(messageType)) {
                // Receives the raw message string, not the parsed object.
                showComplainInterfaceDialog(message);
                return;
            }

            if (ChatMessageGetType.JUMP_TO_BROWSER.getType().equals(messageType)) {
                log.info("chat jump to browser");
                jumpToBrowser(messageValue);
                return;
            }
            if (ChatMessageGetType.DOTTING_ACCEPT.getType().equals(messageType)) {
                log.info("chat dotting accept");
                ApplicationManager.getApplication().invokeLater(() -> {
                    // myChatId is read when the deferred task runs, so a SET_CHAT_ID handled in
                    // between changes the chat id that gets recorded.
                    DottingService.getInstance(myProject).dottingAccept(message, myChatId);
                });
                return;
            }
            if (ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType().equals(messageType)) {
                sendMessageToPlugin(jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.CLOUD_DRAGON_TOKEN_EXPIRED.getType().equals(messageType)) {
                // The token-expired payload is only logged and the login dialog is shown; the
                // failed request is not retried here.
                log.info("The token expires. message ==> {}", LogConfigUtil.getPrettyStrFromStr(messageValue));
                ChatMessageService.getInstance().showLoginDialog(myProject);
                return;
            }
            if (ChatMessageGetType.WIDGET_EXCEPTION.getType().equals(messageType)) {
                // Widget errors are only logged; no other action is taken.
                log.info("Widget exception log. message ==> {}", LogConfigUtil.getPrettyStrFromStr(messageValue));
                return;
            }
            if (ChatMessageGetType.GET_WIDGETS.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getWidgetListInfo(myProject);
                });
                return;
            }

            if (ChatMessageGetType.SAVE_TO_CACHE.getType().equals(messageType)) {
                CacheService.getInstance().saveToCache(messageValue);
                return;
            }

            if (ChatMessageGetType.GET_CACHE_BY_KEY.getType().equals(messageType)) {
                String value = CacheService.getInstance().getCacheByKey(messageValue);
                JSONObject jsonObject = new JSONObject();

                // The reply echoes the requested key so the webview can match the value to its
                // request. A missing entry is sent with whatever getCacheByKey returned.
                jsonObject.put("type", ChatMessageGetType.SEND_CACHE_VALUE.getType());
                jsonObject.put("key", messageValue);
                jsonObject.put("value", value);
                sendChatMessage(JSON.toJSONString(jsonObject), false, false);
                return;
            }

            if (ChatMessageGetType.DOTTING_REQUEST.getType().equals(messageType)) {
                RequestInfo requestInfo = JSONObject.parseObject(messageValue, RequestInfo.class);
                // Requests with no card type, or with the "code-generate" card type, are not
                // dotted from this path.
                if (StringUtils.isBlank(requestInfo.getCardType()) || "code-generate".equals(requestInfo.getCardType())) {
                    return;
                }
                // UT_QA_SHOW cards are dotted as CLASS_UT, so both report under one card type.
                if (MenuTaskEnum.UT_QA_SHOW.getType().equals(requestInfo.getCardType())) {
                    requestInfo.setCardType(MenuTaskEnum.CLASS_UT.getType());
                }
                // runReadAction runs the dotting synchronously, holding the IDE read lock.
                ApplicationManager.getApplication().runReadAction(() -> {
                    DottingService.getInstance(myProject).dotRequest(requestInfo, true);
                });
                return;
            }

            if (ChatMessageGetType.DOT_REQUEST_FOR_WIDGET.getType().equals(messageType)) {
                ChatMessageService.getInstance().sendDotRequestForWidgets(myProject, messageValue);
                return;
            }

            if (ChatMessageGetType.MODEL_REQUEST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().modelRequest(myProject, messageValue);
                });
                return;
            }

            if (ChatMessageGetType.QUERY_LOCAL_AST_RESULT.getType().equals(messageType)) {
                // This inner try handles query failures locally: it logs the raw value and returns
                // without sending any reply to the webview.
                try{
                    // The value is parsed as an untyped map and used directly as the column
                    // criteria for findByColumn.
                    Map<String, Object> hashMap = JSONObject.parseObject(messageValue, Map.class);
                    List<LangChainDTO> byColumn = LangChainServiceImpl.getInstance().findByColumn(hashMap);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", ChatMessageGetType.SEND_LOCAL_AST_RESULT.getType());

                    // The result list is serialised to a string and then wrapped in the outer
                    // JSON, so the webview receives it double-encoded and must parse "value" a
                    // second time.
                    jsonObject.put("value", JSONObject.toJSONString(byColumn));
                    sendChatMessage(JSON.toJSONString(jsonObject), false, false);
                    return;
                } catch (Exception ex) {
                    log.error("value ==> {},{}ex ==>", LogConfigUtil.getPrettyStrFromStr(messageValue), System.lineSeparator(), ex);
                    return;
                }
            }

            if (ChatMessageGetType.JUMP_TO_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select jumpToWebDialog");
                showWebDialog(messageValue, messageType);
                return;
            }
            if (ChatMessageGetType.CLOSE_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select closeWebDialog");
                closeWebDialog();
                return;
            }
            if (ChatMessageGetType.SEND_REQUEST.getType().equals(messageType)) {
                // The widget request runs on a pooled thread; its failures are not caught by this
                // method.
                ApplicationManager.getApplication().executeOnPooledThread(() -> sendWidgetRequest(messageValue));
                return;
            }

            if (ChatMessageGetType.GET_PROMPT_GPTS_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageUtil.getAndReturnGPTs(myProject, messageValue);
                });
                return;
            }

            if (ChatMessageGetType.GET_AGENT_DETAIL_INFO.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    // inline is captured here, so the reply targets the inline chat or the main
                    // chat according to the incoming message.
                    ChatMessageUtil.getAndReturnAgentInfo(myProject, messageValue, inline);
                });
                return;
            }

            if (ChatMessageGetType.GET_CUSTOMIZE_PERSONAL_PROMPT.getType().equals(messageType)) {
                ChatMessageUtil.getAndReturnGPTsPersonalPrompts(myProject);
                return;
            }

            if (ChatMessageGetType.UPDATE_CUSTOMIZE_PERSONAL_PROMPT.getType().equals(messageType)) {
                ChatMessageUtil.updateGPTsPersonalPrompts(myProject, jsonObjectMessage);
                return;
            }

            if (ChatMessageGetType.SEND_SELECTED_GPT.getType().equals(messageType)) {
                ChatMessageUtil.updateSelectedGPT(myProject, messageValue);
                return;
            }

            if (ChatMessageGetType.GET_LAST_SELECT_GPT.getType().equals(messageType)) {
                ChatMessageUtil.sendLastGPTInfo(myProject, inline);
                return;
            }

            if (ChatMessageGetType.OPEN_WEB_PAGE_ON_EDITOR.getType().equals(messageType)) {
                openWebPageOnEditor(messageValue);
                return;
            }
            if (ChatMessageGetType.ON_INLINE_CHAT_TYPE_CHANGE.getType().equals(messageType)) {
                inlineChatTypeChange(messageValue);
                return;
            }
            // Input focus changes from the inline chat reuse the same status update as STATUS.
            if (ChatMessageGetType.INLINE_CHAT_INPUT_FOCUS.getType().equals(messageType)) {
                updateWebStatus(messageValue);
                return;
            }

            if (ChatMessageGetType.OPEN_URL_IN_EDITOR.getType().equals(messageType)) {
                FileUtils.openWebPageOnEditor(jsonObjectMessage, myProject);
                return;
            }

            if (ChatMessageGetType.QUERY_FILE_SELECTOR.getType().equals(messageType)) {
                // The file selector is opened later on the write thread; the answer id is passed
                // so the reply can be tied to the request that asked for it.
                ApplicationManager.getApplication().invokeLaterOnWriteThread(() -> getSelectFilePath(myProject,messageAnswerId));
                return;
            }
            if (ChatMessageGetType.SELECT_PICTURE.getType().equals(messageType)) {
                selectPicture(myProject);
                return;
            }
            if (ChatMessageGetType.FEED_BACK_SELECT_FILE.getType().equals(messageType)) {
                selectPicturesFeedback(myProject);
                return;
            }

            if (ChatMessageGetType.PREVIEW_PICTURE.getType().equals(messageType)) {
                previewPicture(myProject, message);
                return;
            }
            if (ChatMessageGetType.SEND_FIRST_RENDER_TIME.getType().equals(messageType)) {
                DottingService.getInstance(myProject).updateChatFirstRenderTime(jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.SEND_RESPONSE_DONE_INFO.getType().equals(messageType)) {
                handleResponseDoneInfo(jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.GET_USER_CONTACT.getType().equals(messageType)) {
                getUserContact();
                return;
            }
            if (ChatMessageGetType.SEND_FEEDBACK.getType().equals(messageType)) {
                FeedBackService.getInstance(myProject).sendFeedBack(myProject, jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.GET_KNOWLEDGE_REPO_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getKnowledgeRepoList(myProject, messageValue, inline);
                });
                return;
            }
            if (ChatMessageGetType.GET_ASSET_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getAssetList(myProject, messageValue, inline);
                });
                return;
            }
            // Creating a workspace is followed by an asset-list refresh, so the webview receives
            // the updated list without having to request it. Both calls run on the calling thread,
            // one after the other.
            if (ChatMessageGetType.CREATE_WORKSPACE.getType().equals(messageType)) {
                WorkspaceNewUtil.getInstance(myProject).createWorkspace(jsonObjectMessage);
                ChatMessageService.getInstance().getAssetList(myProject, messageValue, inline);
                return;
            }
            if (ChatMessageGetType.ABORT.getType().equals(messageType)) {
                abortGeneration(true);
                return;
            }
            if (ChatMessageGetType.HEIGHT.getType().equals(messageType)) {
                // A missing or non-numeric value makes parseInt throw. The exception is logged by
                // the catch below and the height stays unchanged.
                heightChanged(Integer.parseInt(messageValue));
                return;
            }
            if (ChatMessageGetType.INPUT.getType().equals(messageType)) {
                input(messageValue);
                return;
            }
            if (ChatMessageGetType.REGENERATE.getType().equals(messageType)) {
                regenerateInline();
                return;
            }
            if (ChatMessageGetType.SUBMIT.getType().equals(messageType)) {
                // Submit gets the raw message string, not the parsed object.
                submit(false, message);
                return;
            }
            if (ChatMessageGetType.VOTE.getType().equals(messageType)) {
                vote(jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.ACCEPT.getType().equals(messageType)) {
                accept();
                return;
            }
            if (ChatMessageGetType.STATUS.getType().equals(messageType)) {
                updateWebStatus(messageValue);
                return;
            }
            if (ChatMessageGetType.EXIT.getType().equals(messageType)) {
                exit();
                return;
            }
            if (ChatMessageGetType.PAGINATE.getType().equals(messageType)) {
                // The same parseInt rule applies here: a non-numeric page value is logged and no
                // page change happens.
                paginate(Integer.parseInt(messageValue));
                return;
            }
            if(ChatMessageGetType.COLLECT_CODE_REVIEW_OPTIONS.getType().equals(messageType)) {
                ReviewService.getInstance(myProject).sendReviewFeedback(myProject, messageValue);
                return;
            }
            if(ChatMessageGetType.JUMP_FILE_ADDRESS.getType().equals(messageType)) {
                jumpFile(messageValue,jsonObjectMessage);
                return;
            }
            if(ChatMessageGetType.JUMP_TO_BROWSER_FOR_SITE.getType().equals(messageType)) {
                ChatMessageService.getInstance().jumpToBrowserForSite(myProject, messageValue);
                return;
            }
            if(ChatMessageGetType.UPDATE_MODEL_INFO.getType().equals(messageType)) {
                updateModelInfo(messageValue);
                return;
            }
            if (ChatMessageGetType.GET_AGENT_CONFIG.getType().equals(messageType)) {
                returnAgentConfig(messageValue,inline);
                return;
            }
            if (ChatMessageGetType.GET_AGENT_CONFIG_CACHE.getType().equals(messageType)) {
                UserModelService.getInstance().getAgentConfigCache(myProject, inline);
                return;
            }
           if (ChatMessageGetType.STORE_AGENT_CONFIG.getType().equals(messageType)) {
                UserModelService.getInstance().storeAgentConfig(messageValue,inline);
                return;
            }
            if (ChatMessageGetType.SEND_SSE_REQUEST.getType().equals(messageType)) {
                ChatMessageService.getInstance().sendSseRequest(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.OPEN_FILE_DIALOG_TO_UPLOAD.getType().equals(messageType)) {
                ChatMessageService.getInstance().openFileDialogToUpload(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.GET_INPUT_MAX_LENGTH.getType().equals(messageType)) {
                updateInputMaxLength();
                return;
            }
            if (ChatMessageGetType.GET_STEP_GUIDE_STORAGE.getType().equals(messageType)) {
                ChatMessageUtil.getStepGuideStorage(myProject);
                return;
            }
            if (ChatMessageGetType.UPDATE_STEP_GUIDE_STORAGE.getType().equals(messageType)) {
                // Stores the value as given, including null when "value" is absent.
                CodeElfPersistentState.getInstance().stepGuideStorage = messageValue;
                return;
            }

            // 获取默认文件列表
            if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_FILES.getType().equals(messageType)) {
                // The boolean selects folders instead of files;
                // CONTEXT_GET_DEFAULT_DISPLAY_FOLDERS below uses the same method with true.
                getDefaultDisplayFiles(messageValue, false, inline);
                return;
            }

            //获取默认Commit id列表
            if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_COMMIT.getType().equals(messageType)) {
                getDefaultDisplayCommit();
                return;
            }

            //搜索符合条件的Commit id列表
            if (ChatMessageGetType.CONTEXT_SEARCH_COMMIT.getType().equals(messageType)) {
                searchCommit(messageValue);
                return;
            }

            //获取默认Symbols列表
            if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_SYMBOL.getType().equals(messageType)) {
                getDefaultDisplaySymbol();
                return;
            }

            //搜索符合条件的Symbols列表
            if (ChatMessageGetType.CONTEXT_SEARCH_SYMBOL.getType().equals(messageType)) {
                searchSymbolList(messageValue);
                return;
            }

            //跳转到symbol模块
            if (ChatMessageGetType.JUMP_TO_SYMBOL_IN_FILE.getType().equals(messageType)) {
                jumpToSymbol(jsonObjectMessage);
                return;
            }

            // 获取默认文件夹列表
            if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_FOLDERS.getType().equals(messageType)) {
                getDefaultDisplayFiles(messageValue, true, inline);
                return;
            }

            // 搜索符合条件的文件
            if (ChatMessageGetType.CONTEXT_SEARCH_FILES.getType().equals(messageType)) {
                // The three search types differ only in the FileSearchType passed: FILE, DIRECTORY
                // or ALL.
                searchFiles(messageValue, FileSearchType.FILE, inline);
                return;
            }

            // 搜索符合条件的文件夹
            if (ChatMessageGetType.CONTEXT_SEARCH_FOLDERS.getType().equals(messageType)) {
                searchFiles(messageValue, FileSearchType.DIRECTORY, inline);
                return;
            }

            // 搜索符合条件的文件和文件夹
            if (ChatMessageGetType.CONTEXT_SEARCH_FILES_AND_FOLDERS.getType().equals(messageType)) {
                searchFiles(messageValue, FileSearchType.ALL, inline);
                return;
            }

            // 校验文件大小
            if (ChatMessageGetType.CONTEXT_VALIDATE_FILE_SIZE.getType().equals(messageType)) {
                validateFileSize(jsonObjectMessage.getString("absolutePath"), inline);
                return;
            }

            // 获取文件大小
            if (ChatMessageGetType.CONTEXT_GET_FILE_SIZE.getType().equals(messageType)) {
                getFileSize(jsonObjectMessage.getString("filePath"), jsonObjectMessage.getString("absolutePath"));
                return;
            }

            // 获取文件夹大小
            if (ChatMessageGetType.CONTEXT_GET_FOLDER_SIZE.getType().equals(messageType)) {
                getFolderSize(jsonObjectMessage.getString("folderPath"), jsonObjectMessage.getString("absolutePath"));
                return;
            }

            // 提问时打开点击的文件
            if (ChatMessageGetType.CONTEXT_REF_FILE.getType().equals(messageType)) {
                openRefFile(jsonObjectMessage);
                return;
            }

            // 校验拖拽的文件
            if (ChatMessageGetType.CONTEXT_VALIDATE_DROPPED_FILE.getType().equals(messageType)) {
                validateDroppedFileList(messageValue);
                return;
            }

            if (ChatMessageGetType.GET_RULE_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.getRuleList(myProject, false);
                });
                return;
            }

            if (ChatMessageGetType.OPERATE_RULE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> RuleSetting.handleOperateRule(messageValue, myProject));
                return;
            }

            if (ChatMessageGetType.GET_PROJECT_RULE_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.getProjectRuleList(myProject);
                });
                return;
            }

            if (ChatMessageGetType.GET_EXPERT_ATTRIBUTE.getType().equals(messageType)) {
                ExpertisesService.parseExpertInfo(myProject,messageValue);
                return;
            }

            // 获取prompt模板列表
            if (ChatMessageGetType.GET_PROMPT_TEMPLATE_LIST.getType().equals(messageType)) {
                PolicyCenterService.getPromptList(myProject);
                return;
            }

            // 获取用户put_card任务
            if (ChatMessageGetType.GET_PUT_CARD_PROMPT_LIST.getType().equals(messageType)) {
                CodeMatePutCardUtil.getPutCardPromptList(myProject);
                return;
            }

            // 更新插件
            if (ChatMessageGetType.UPDATE_PLUGIN.getType().equals(messageType)) {
                String pluginId = PluginInfoUtils.getPluginIdString();
                // The latest plugin is looked up by this plugin's own id. If it is not found, a
                // warning is logged and nothing is installed.
                Optional<PluginNode> latestPlugin = PluginManagerService.getLatestPlugin(pluginId);
                if (latestPlugin.isEmpty()) {
                    log.warn("{} plugin not found", PluginInfoUtils.getPluginName());
                    return;
                }
                PluginManagerService.autoInstallPluginTask(myProject, latestPlugin.get());
                return;
            }

            if(ChatMessageGetType.SHOW_RELEASE_NOTES_SUCCESS.getType().equals(messageType)) {
                ChatMessageUtil.updateReleaseNoteShowDetails(messageValue);
                return;
            }
            // 获取初始页案例数据
            if (ChatMessageGetType.GET_INIT_PAGE_CASE_DATA.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageUtil.returnInitPageCases(myProject, false);
                });
                return;
            }
            // 跳转市场
            if (ChatMessageGetType.OPEN_MARKETPLACE.getType().equals(messageType)) {
                openMarketplace();
                return;
            }

            // 获取市场已安装插件
            if (ChatMessageGetType.GET_MARKETPLACE_INSTALLED.getType().equals(messageType)) {
                getMarketplaceInstalled();
                return;
            }

            if (ChatMessageGetType.CHECK_REMOTE_VECTOR_STORE_STATUS.getType().equals(messageType)) {
                ChatMessageService.getInstance().checkRemoteVectorStoreStatus(myProject, messageValue);
                return;
            }

            if (ChatMessageGetType.STORE_CODEBASE_SEARCH.getType().equals(messageType)) {
                storeCodebaseSearch(messageValue);
                return;
            }
            
            if (ChatMessageGetType.LOCAL_START_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localStartIndex(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_PAUSE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localPauseIndex(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_REINDEXING.getType().equals(messageType)) {
                ChatMessageService.getInstance().localReindexing(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_RESTART_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localRestartIndex(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_DELETE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localDeleteIndex(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_SYNC_UPDATE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localSyncUpdateIndex(myProject);
                return;
            }
            if (ChatMessageGetType.LOCAL_INDEX_AUTO_UPDATE.getType().equals(messageType)) {
                ChatMessageService.getInstance().localIndexAutoUpdate(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.EDIT_IGNORE_INDEX_FILE.getType().equals(messageType)) {
                ChatMessageService.getInstance().editIgnoreIndexFile(myProject);
                return;
            }
            if (ChatMessageGetType.VIEW_LOCAL_IGNORED_FILE.getType().equals(messageType)) {
                ChatMessageService.getInstance().viewLocalIgnoredFile(myProject);
                return;
            }
            if (ChatMessageGetType.UPDATE_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                chatEnterTypeChange(messageValue, false);
                return;
            }
            if (ChatMessageGetType.GET_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                getShortCutKeyStrategy(false);
                return;
            }
            if (ChatMessageGetType.UPDATE_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                chatEnterTypeChange(messageValue, true);
                return;
            }
            if (ChatMessageGetType.GET_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                getShortCutKeyStrategy(true);
                return;
            }

            if (ChatMessageGetType.GET_TECH_STACK.getType().equals(messageType)) {
                AgentCodebaseUtils.executeBuildMemory(myProject);
                return;
            }
            if (ChatMessageGetType.CHECK_BUILD_CODEBASE.getType().equals(messageType)) {
                AgentCodebaseUtils.executeCheckBuildCodebase(myProject);
                return;
            }
            if (ChatMessageGetType.GET_CODEBASE_CONFIG.getType().equals(messageType)) {
                AgentCodebaseUtils.getCodebaseConfig(myProject);
                return;
            }
            if (ChatMessageGetType.REFRESH_CLOUD_CODEBASE_STATUS.getType().equals(messageType)) {
                AgentCodebaseUtils.refreshCloudCodebaseStatus(myProject);
                return;
            }
            if (ChatMessageGetType.UPDATE_CODEBASE_CONFIG.getType().equals(messageType)) {
                AgentCodebaseUtils.updateCodebaseConfig(myProject, messageValue);
                // The new config is saved before the rebuild, so the rebuild uses it.
                AgentCodebaseService.getInstance(myProject).rebuild();
                return;
            }
            if (ChatMessageGetType.BUILD_CODEBASE.getType().equals(messageType)) {
                // buildCodebase runs synchronously and its result is passed straight back to the
                // webview.
                AgentCodebaseUtils.returnBuildCodebase(AgentCodebaseService.getInstance(myProject).buildCodebase(), myProject);
                return;
            }

            if (ChatMessageGetType.CLEAR_CODEBASE.getType().equals(messageType)) {
                AgentCodebaseUtils.returnClearCodebase(AgentCodebaseService.getInstance(myProject).clearCodebase(), myProject);
                return;
            }

            // Agent工具相关
            if (ChatMessageGetType.NAVIGATE_TO_FILE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).navigateToFile(messageValue);
                return;
            }
            if (ChatMessageGetType.GET_AGENT_STATE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).getAutoApproval(messageValue);
                return;
            }
            if (ChatMessageGetType.UPDATE_AGENT_STATE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).updateAutoApproval(messageValue);
                return;
            }
            if (ChatMessageGetType.EXECUTE_TOOL.getType().equals(messageType)) {
                // Tools run under the agent id held by this manager, not one taken from the
                // message.
                AgentService.getInstance(myProject).executeTool(messageValue, currentAgentId);
                return;
            }
            if (ChatMessageGetType.UPDATE_ASK_AGENT_STATUS.getType().equals(messageType)) {
                // Boolean.parseBoolean is true only for "true" in any letter case. Any other
                // value, including null, turns agent mode off.
                AskAgentService.getInstance(myProject).setAgentMode(Boolean.parseBoolean(messageValue));
                return;
            }
            if (ChatMessageGetType.GET_DIFF_VIEW_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).getDiffViewPreview(myProject);
                return;
            }
            if (ChatMessageGetType.UPDATE_DIFF_VIEW_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).updateDiffViewPreview(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.STAGE_GENERATE_CONTENT.getType().equals(messageType)) {
                log.info("Staged Content");
                CodeAgentService.getInstance(myProject).stageGenerateContent(myProject, messageValue, jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.REJECT_GENERATE_CONTENT.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).rejectGenerateContent(myProject);
                return;
            }
            if (ChatMessageGetType.CLEAR_GENERATE_CONTENT.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).clearGenerateContent(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.SAVE_GENERATE_CONTENT.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).saveGenerateContent(myProject, messageValue);
                return;
            }
            if (ChatMessageGetType.OPEN_DIFF_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).openDiffPreview(myProject, messageValue);
                return;
            }

            // 获取展示的规则列表
            if (ChatMessageGetType.CONTEXT_GET_DISPLAY_RULES.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayRules(myProject, messageValue);
                return;
            }

            // 获取展示的需求列表
            if (ChatMessageGetType.CONTEXT_GET_DISPLAY_REQS.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayReqs(myProject, messageValue);
                return;
            }

            // 获取功能点列表
            if (ChatMessageGetType.CONTEXT_GET_DISPLAY_FUNCTION_POINTS.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayFunctionPoints(myProject, messageValue);
                return;
            }

            // 通过功能点获取prompt
            if (ChatMessageGetType.CONTEXT_GET_FUNCTION_POINT_PROMPT.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getFunctionPointPrompt(myProject, messageValue);
                return;
            }
            // 获取需求来源
            if (ChatMessageGetType.GET_REQUIREMENT_SOURCE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getRequirementSources(myProject);
                return;
            }
            // 更新需求来源
            if (ChatMessageGetType.UPDATE_REQUIREMENT_SOURCE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().updateStoryToCodeConfig(messageValue);
                return;
            }

            // 合并代码
            if (ChatMessageGetType.AGENT_MERGING_CODE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().mergingCode(myProject, messageValue);
                return;
            }

            // 跳转到指定方法
            if (ChatMessageGetType.NAVIGATE_TO_METHOD.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().navigateToMethod(myProject, messageValue);
                return;
            }

            // 获取对应的文件列表
            if (ChatMessageGetType.GET_FILE_RELATIVE_PATH.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getFilePaths(myProject, messageValue);
                return;
            }

            // 按相对路径查询文件
            if (ChatMessageGetType.QUERY_FILES_BY_RELATIVE_PATH.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().queryFilesByRelativePath(myProject, messageValue);
                return;
            }
            // 查询git信息
            if (ChatMessageGetType.QUERY_GIT_INFO.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().queryGitInfo(myProject);
                return;
            }

            if (ChatMessageGetType.GET_PUBLIC_METHOD.getType().equals(messageType)) {
                log.info("get public method");
                DTAgentWorkflow.startAgent(jsonObjectMessage, myProject);
                return;
            }
            if (ChatMessageGetType.FIX_AND_COMPILE_BY_USER.getType().equals(messageType)) {
                log.info("fix and compile");
                DTAgentWorkflow.fixAndCompileByUser(jsonObjectMessage, myProject);
                return;
            }
            if (ChatMessageGetType.UPDATE_DTAGENT_RULES_CONFIG.getType().equals(messageType)) {
                log.info("update DTAgent rules config");
                DTAgentWorkflow.updateDTAgentRulesConfig(jsonObjectMessage, myProject);
                return;
            }
            if (ChatMessageGetType.GET_DTAGENT_RULES_CONFIG.getType().equals(messageType)) {
                log.info("update DTAgent rules config");
                DTAgentWorkflow.getDTAgentRulesConfig(myProject);
                return;
            }
            // 选择终端时给出适配提示
            if (ChatMessageGetType.CONTEXT_SELECT_TERMINAL.getType().equals(messageType)) {
                terminalAdaptedTip();
                return;
            }

            // Reached only when no branch matched, including messages that have no "type" at all.
            log.error("Unprocessed type: {}", messageType);
        } catch (Exception e) {
            // Catches exceptions from handlers that run synchronously on this thread. Work posted
            // with invokeLater or executeOnPooledThread fails outside this block.
            log.error("handleMessage exception. {}", e.getMessage(), e);
        }
    }

}
