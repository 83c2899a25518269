package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ChatSessionUtil;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private Project myProject;

    private Call call;

    private CefBrowser cefBrowser;

    private String myChatId;

    private String myAgentId;

    private boolean done;

    private boolean init;

    private boolean refreshing;

    private TextDetail previewTextDetail;

    private String messageToChat;

    private String messageToServer;

    private boolean questionResult;

    private boolean syncQuestionResultByAnswer;

    private ExecutorService executorService;

    private ChatInStreamParameters lastChatInStreamParameters;

    private boolean hasJdkUpgrade;

    /**
     * 获取会话数据
     */
    private void getChatSession(JSONObject jsonObjectMessage) {
        String messageChatId = jsonObjectMessage.getString("chatId");
        JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");
        List<JSONArray> messages = ChatSessionUtil.getChatSessionInfoPageList(messageChatId);
        JSONObject baseInfo = ChatSessionUtil.getChatSessionMessageInfo(messageChatId);
        // The web view gets "start", then one "transferring" per stored page, then "end". With no
        // pages it gets only "start" and "end".
        sendChatSessionInfoMessage("start", extraParams, baseInfo, "");
        messages.forEach(messageJsonArray -> sendChatSessionInfoMessage("transferring", extraParams, baseInfo, messageJsonArray.toJSONString()));
        sendChatSessionInfoMessage("end", extraParams, baseInfo, "");
        // The tool window is rebuilt only after reset(true), once the previous answer is done and
        // init has not been set again.
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    /**
     * 更新会话数据
     */
    private void updateChatSession(JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        // getBooleanValue yields false when the key is absent, so a missing flag updates an
        // existing session.
        boolean isAddNewChatHistory = value.getBooleanValue("isAddNewSession");
        if (isAddNewChatHistory) {
            ChatSessionUtil.addChatSessionInfo(value);
            // The history list is re-sent only once the new session reports state "end", not on
            // every intermediate add.
            if ("end".equals(value.getString("state"))) {
                getChatSessionHistory();
            }
        } else {
            ChatSessionUtil.updateChatSessionInfo(value);
            // Only an update with a non-empty title re-sends the history list.
            if (!ObjectUtils.isEmpty(value.getString("title"))) {
                sendChatHistoryMessage();
            }
        }
    }

    /**
     * 删除会话数据
     */
    private void deleteChatSession(String messageChatId) {
        ChatSessionUtil.deleteChatSessionInfo(messageChatId);
        getChatSessionHistory();
    }

    /**
     * 发送会话历史列表
     */
    private void sendChatHistoryMessage() {
        JSONObject messageInfo = ChatSessionUtil.getChatSessionInfoList();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_LIST.getType());
        chatMessage.setValue(messageInfo.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 发送会话数据
     */
    private void sendChatSessionInfoMessage(String state, JSONObject extraParams, JSONObject baseInfo, String messageJson) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);
        messageJsonObject.put("extraParams", extraParams);
        messageJsonObject.put("baseInfo", baseInfo.toJSONString());
        // "start" and "end" pass an empty string, so their payload carries no "messages" key.
        if (!ObjectUtils.isEmpty(messageJson)) {
            messageJsonObject.put("messages", messageJson);
        }
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 判断是否过期
     * 通过传入一个特定格式的时间戳字符串来判断该时间戳所代表的时间是否已超过 30 天
     *
     * @param timeStamp 表示一个日期和时间的字符串，符合 ISO 8601 标准
     * @return 符合返回true，不符合返回false
     */
    private boolean isExpired(String timeStamp) {
        // 获取当前时间的毫秒数
        long nowTime = Instant.now().toEpochMilli();
        // 将传入的特定格式的时间戳字符串解析为一个Instant对象，并获取其从1970年1月1日00:00:00 UTC到该时间点的毫秒数
        long historyTime = Instant.parse(timeStamp).toEpochMilli();
        // 计算出当前时间与historyTime对应的时间之间相差的天数
        int days = (int) ((nowTime - historyTime) / (24 * 60 * 60 * 1000L));
        // 判断相差天数是否大于 30
        return days > 30;
    }

    // 刷新已打开的文件及虚拟文件系统
    private void refreshOpenFiles() {
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

    public void jumpToBrowser(String url) {
        // Blank URLs are ignored.
        if (StringUtils.isNotBlank(url)) {
            log.info("get jumpToBrowser");
            BrowserUtil.browse(url);
        }
    }

    public void refreshConversation(String messageValue) {
        // Temp files are removed and the input limit is updated before the conversation is
        // cleared.
        CodeAgentService.getInstance(myProject).deleteTempFileList(myProject, messageValue);
        updateInputMaxLength();
        clearConversation();
    }

    public void clearConversation() {
        // Clearing the chat id first makes the next question create a new session.
        myChatId = "";
        // An unfinished answer that is not inline chat is closed with an error RESPONSE_DONE so
        // the web view stops waiting. Inline-chat streams are not ended here.
        if (!done && lastChatInStreamParameters != null && !MenuTaskEnum.IN_LINE_CHAT.getType().equals(lastChatInStreamParameters.body.getTask())) {
            doneTheMessage();
        }
        CodeAgentService.getInstance(myProject).clearSubAgentCache();
        FeedBackService.getInstance(myProject).clearFeedBackData(myProject);
        if (call != null) {
            call.cancel();
        }
    }

    public void notificationErrorMessage(boolean isInline, @NotNull ChatMessage notificationMessage) {
        if (isInline) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), notificationMessage.getValue(), null);
        } else {
            sendChatMessage(JSON.toJSONString(notificationMessage), false, false);
        }
        // Marks the answer done after notifying, so later answer messages from the same request
        // are dropped.
        doneTheMessage(isInline, notificationMessage.getMenuTask());
    }

    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn) {
        notificationErrorMessage(traceId, message, text, hideBtn, MenuTaskEnum.CHAT.getType());
    }

    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn, String menuTask) {
        QuestionBodyData body = new QuestionBodyData();
        body.setTask(menuTask);
        body.setAgentId(myAgentId);
        notificationErrorMessage(traceId, message, text, hideBtn, body);
    }

    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn, QuestionBodyData body) {
        ChatMessage notificationMessage = new ChatMessage();
        boolean isInline = MenuTaskEnum.IN_LINE_CHAT.getType().equals(body.getTask());
        // Inline chat shows only the message text as an IDE notification. Other tasks get a full
        // ADD_RESPONSE answer card.
        if (isInline) {
            notificationMessage.setValue(message);
        } else {
            notificationMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            if (StringUtils.isNotBlank(traceId)) {
                JSONObject errorInfo = new JSONObject();
                errorInfo.put("traceId", traceId);
                notificationMessage.setErrorInfo(errorInfo);
            }
            notificationMessage.setTotalTokens(-1);
            notificationMessage.setValue(message);
            notificationMessage.setQuestion(text);
            // A random int, possibly negative, e.g. "-1834270112".
            notificationMessage.setAnswerId(String.valueOf(SECURE_RANDOM.nextInt()));
            notificationMessage.setHideOpts(true);
            notificationMessage.setHideAnswerBtn(hideBtn);
            notificationMessage.setMenuTask(body.getTask());
            notificationMessage.setChatId(body.getChatId());
            notificationMessage.setAgentId(body.getAgentId());
            notificationMessage.setModelId(body.getModelId());
            notificationMessage.setTaskParameters(body.getTaskParameters());
            notificationMessage.setAttempt(body.getAttempt());
            if (!isCaseCardTrigger() && previewTextDetail != null) {
                notificationMessage.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
            }
            notificationMessage.setModuleInfo(getModuleInfo());
            notificationMessage.setQuestion(getValue());
            notificationMessage.setIsRagChat(
                MenuTaskEnum.CHAT.getType().equals(body.getTask()) && CollectionUtils.isNotEmpty(body.getAssertList()));
        }
        notificationErrorMessage(isInline, notificationMessage);
    }

    public void doneTheMessage() {
        doneTheMessage(false, MenuTaskEnum.CHAT.getType());
    }

    public void doneTheMessage(boolean isInline, String menuTask) {
        done = true;
        if (isInline) {
            // Inline chat is stopped through abortGeneration. Otherwise the chat SSE client is
            // closed and an error RESPONSE_DONE is posted.
            abortGeneration(false);
        } else {
            RequestService.getInstance(myProject).closeSseClientForChat();
            ChatMessage doneMessage = new ChatMessage();
            doneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            doneMessage.setStatus("error");
            doneMessage.setMenuTask(menuTask);
            sendChatMessage(JSON.toJSONString(doneMessage), false, false);
        }
    }

    public void doneTheMessage(String answerId, String menuTask, boolean isCompleted, String messageType) {
        doneTheMessage(answerId, menuTask, isCompleted, messageType, false);
    }

    public void doneTheMessage(String answerId, String menuTask, boolean isCompleted, String messageType, boolean isInline) {
        // done is set even for inline chat; isInline only suppresses the message.
        done = true;
        if (!isInline) {
            ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
            respDoneMessage.setType(messageType);
            respDoneMessage.setId(answerId);
            respDoneMessage.setMenuTask(menuTask);
            String status = isCompleted ? "completed" : "error";
            respDoneMessage.setStatus(status);
            sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
        }
    }

    public void addQuestionByClick(@NotNull String text) {
        try {
            handleMessage(text);
        } catch (RuntimeException ex) {
            log.warn("addQuestionByClick error ==> ", ex);
        }
    }

    public void sendChatMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        // The log prefix embeds the full message text.
        String msgPrefix = "Failed to send message " + chatMessage;
        sendChatMessage(chatMessage, msgPrefix, isAnswerMessage, forceFocusChat);
    }

    public void sendChatMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        // Captures done when the call is made, not when the runnable runs. An answer message
        // queued before the answer finished is still posted. One sent after done is dropped.
        // Non-answer messages are always posted if a browser exists.
        boolean hasDone = done;
        final Runnable runnable = () -> {
            try {
                if (isAnswerMessage && hasDone) {
                    return;
                }
                // With no browser yet, the message is dropped rather than queued.
                if (cefBrowser == null) {
                    return;
                }
                // The chatMessage text is placed verbatim as the JavaScript argument, so callers
                // pass JSON text such as JSON.toJSONString output.
                String postMessage = String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", chatMessage);
                cefBrowser.executeJavaScript(postMessage, cefBrowser.getURL(), 0);

                if (forceFocusChat) {
                    cefBrowser.getUIComponent().requestFocus();
                }
            } catch (JSONException ex) {
                log.error("{}: {}", msgPrefix, ex.getMessage());
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }


    public void focusChatInputBox() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SET_FOCUS_ON_INPUT.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, true);
    }

    public void setInit(boolean isInit) {
        init = isInit;
        // false only records the flag. true also clears the conversation and then flushes any
        // pending messages.
        if (!isInit) {
            return;
        }
        clearConversation();
        // Pending messages are delivered on a later EDT turn, each at most once, because each is
        // nulled after sending.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (messageToChat != null) {
                getInstance(myProject).sendChatMessage(messageToChat, false, false);
                messageToChat = null;
            }
            if (messageToServer != null) {
                getInstance(myProject).addQuestionByClick(messageToServer);
                messageToServer = null;
            }
        });
    }

    public void reset(boolean isRefreshing) {
        init = false;
        hasJdkUpgrade = false;
        refreshing = isRefreshing;
        // An answer still streaming is closed with an error RESPONSE_DONE before the view is
        // reset.
        if (!done) {
            doneTheMessage();
        }
    }

    public void resetMyAgentId() {
        myAgentId = "";
    }

    public void resetPreviewTextDetail() {
        previewTextDetail = null;
    }

    public Map<String, String> getHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-auth-token", token);
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        // Added last, so plugin info headers override any entry above with the same name.
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    private void addQuestion(@NotNull Project project, @NotNull String text, @NotNull Map<String, Object> valueMap) {
        String menuTask = (String) valueMap.getOrDefault("menuTask", MenuTaskEnum.CHAT.getType());
        String agentId = (String) valueMap.get("agentId");
        // Without the required agreement, no request is sent. The pending message is ended, a
        // warning is shown, and the chat window opens.
        if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
            doneTheMessage(MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask), menuTask);
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("duty.agree.required"), null);
            ChatMessageUtil.showChatToolWindow(project);
            return;
        }

        setTriggerTime(System.currentTimeMillis());
        log.info("TriggerChatTime is:{}", getTriggerTime());
        // These flags are reset before the task is submitted. Otherwise answer messages for the
        // new question would be dropped by sendChatMessage, and a stale result could be published.
        setDone(false);
        setQuestionResult(false);
        setSyncQuestionResultByAnswer(false);

        executorService.submit(() -> {
            try {
                String traceId = TsBotServiceUtil.getNewTraceId();
                try {
                    // A new session is created when there is no chat id or the task or agent
                    // requires a fresh one.
                    if (StringUtil.isEmpty(myChatId) || getInstance(project).shouldRefreshChatId(menuTask, agentId)) {
                        String myChatId = ChatMessageService.getInstance().createSessions(project, traceId);
                        setMyChatId(myChatId);
                    }
                } catch (ChatException ex) {
                    handleChatException(project, text, ex, menuTask);
                    return;
                } catch (SocketTimeoutException e) {
                    notificationErrorMessage(traceId, ChatI18nBundle.message("request.limit"), text, false, menuTask);
                    log.error("connection timed out:{} {}", text, e);
                    return;
                } catch (InterruptedIOException e) {
                    log.error("interrupt the question: {}", text);
                    // An interruption shows an error only if the answer was already marked done.
                    // Otherwise it is only logged.
                    if (done) {
                        notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                    }
                    return;
                } catch (Exception e) {
                    log.error("create session error. ", e);
                    notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                    return;
                }
                // This reads the field, which holds the id set just above.
                getAnswer(text, myChatId, valueMap);
            } catch (Exception e) {
                log.error("get answer error. ", e);
                notificationErrorMessage(null, ChatI18nBundle.message("request.fail"), text, false, menuTask);
            } finally {
                // afterQuestion is published here unless the answer path took over publishing. It
                // reports false unless questionResult was set.
                if (!syncQuestionResultByAnswer) {
                    project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)
                            .afterQuestion(questionResult);
                }
                // The agent output is cleared on every path, including early returns.
                AgentService.getInstance(project).setOutput(new ArrayList<>());
            }
        });
    }

    public void handleChatException(@NotNull Project project, @NotNull String text, ChatException ex, String menuTask) {
        // A blank message shows nothing and leaves the pending answer as it is.
        if (StringUtils.isBlank(ex.getMessage())) {
            return;
        }
        String traceId = ex.getTraceId();
        // Errors are matched against localized bundle texts, so these keys must yield the same
        // strings used when the exception was raised.
        if (ex.getMessage().equals(ChatI18nBundle.message("login.required"))) {
            notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(ex.getMessage())) {
            showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.check.romain"))) {
            notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail"))) {
            notificationErrorMessage(traceId, ex.getMessage(), text, false, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.limit"))) {
            notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("not.authorized"))) {
            notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
            showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.not.whitelist"))) {
            notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail.not.whitelist"), text, true, menuTask);
        } else {
            log.error("create sessions code={}, msg={}", ex.getMessage(), ex.getErrorMsg());
            // Unknown errors show the server's errorMsg, falling back to the generic failure text
            // when it is blank.
            final String errorMsg = StringUtils.isBlank(ex.getErrorMsg())
                    ? ChatI18nBundle.message("request.fail")
                    : ex.getErrorMsg();
            notificationErrorMessage(traceId, errorMsg, text, false, menuTask);
        }
    }
}
