/*
 * Implements the chat service calls made by the chat webview and inline chat: login prompts,
 * session creation, streamed answers, knowledge-repository, asset, usage and project lookups,
 * login-info relay, locale setup, and local codebase-index control. A streamed answer starts in
 * startAnswer, which fills a fresh ChatInStreamParameters, stores it on the project's
 * ChatMessageManager and posts through RequestService with a per-chunk callback and an error
 * callback. Each chunk is decoded by startInStreamAdapter and parsed by
 * ChatMessageManager.startInStream. HTTP error bodies are turned into ChatException by
 * handleErrorResponse. Lookup results go back to the webview as JSON ChatMessage objects with a
 * type and a value. Index commands run on pooled threads and report the shared codebasePushTask
 * state through returnIndexStatus.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.entity.ToolkitErrorResponse;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.request.ChatRequestType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.ToolkitService;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.statusbar.DutyFreeDialog;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.SKUFeatureEnum;
import com.huawei.snap.chat.model.StatisticsPluginInfo;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.ui.settings.panel.RagConfigurationPanel;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huaweicloud.sdk.core.exception.HostUnreachableException;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat service.
 */
public class ChatMessageServiceImpl implements ChatMessageService {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageServiceImpl.class);

    private Future<?> answerRunnable = null;

    /**
     * Rag开关
     */
    private static final String RAG_SWITCH = "com.huawei.code.spirit.ui.settings.SettingsPanel.rag.default";

    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * The query parameter names here and in the next three constants are fixed once, at class
     * load, from the bundle key repo.url.param.hump.format: when it equals the enable switch
     * value, camelCase names are used, otherwise snake_case, so pageNum becomes "pageNum" or
     * "page_num" and kbInfo becomes "kbInfo" or "kb_info".
     */
    private static final String PAGE_NUM_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "pageNum" : "page_num";

    private static final String PAGE_SIZE_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "pageSize" : "page_size";

    private static final String KBSN_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "kbSn" : "kb_sn";

    private static final String KB_INFO_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "kbInfo" : "kb_info";

    /**
     * Unlike the other parameter names this one does not follow the case switch; getAssetList
     * sends the user's search text under it.
     */
    private static final String ASSET_NAME_PARAM = "name";

    private ExecutorService executorService = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Shows a warning notification that stays until dismissed and carries a single login action;
     * the login check itself runs only after the user clicks that action.
     */
    @Override
    public void showLoginDialog(Project project) {
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("login.required"),
                new NotificationAction[]{new NotificationAction(
                        I18nBundle.message("login.title")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                                                @NotNull Notification notification) {
                        notification.expire();
                        // The notification is expired before the login check is queued on the
                        // application thread, so the balloon is already gone when the login flow
                        // starts.
                        ApplicationManager.getApplication().invokeLater(() ->
                                LoginService.getInstance().checkLogin(project));
                    }
                }});
    }

    @Override
    public void jumpToDisClaimer() {
        // The disclaimer dialog is built and shown inside invokeLater because Swing dialogs must
        // be created on the event dispatch thread, and this method may be called from elsewhere.
        ApplicationManager.getApplication().invokeLater(() -> {
            DialogWrapper dialog = new DutyFreeDialog();
            dialog.show();
        });
    }

    @Override
    public boolean checkBeforeAddQuestion(@NotNull Project project) {
        // The result is true only when the user has accepted the service statement.
        boolean whetherAcceptService = LoginService.getInstance().getServiceStatement();
        if (!whetherAcceptService) {
            // Before the rejection is returned, the pending message is closed on the project's
            // ChatMessageManager so the chat does not stay in an answering state for a question
            // that will not be sent.
            ChatMessageManager.getInstance(project).doneTheMessage();
            return false;
        }
        return true;
    }

    /**
     * Asks the server for a new chat session and returns its chat_id. Login is a precondition: if
     * checkLogin fails, a ChatException with a null trace id is thrown before any request.
     * Transport failures, an empty response, error bodies and a body without chat_id all end as
     * ChatException with a localized message.
     */
    @Override
    public String createSessions(@NotNull Project project, @NotNull String traceId) throws ChatException {
        log.info("createSessions");
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("create Sessions need to login");
            throw new ChatException(null, ChatI18nBundle.message("login.required"));
        }
        QuestionBodyData body = new QuestionBodyData();
        body.setUserType("IDE");
        String url = EnvUtils.getProperty(EnvPropertiesKey.HC_GET_CHAT_SESSION_URL);
        Optional<HttpResponse> response;
        try {
            response = LoginService.getInstance().applySyncPost(
                    project, traceId, url, JSON.toJSONString(body), error -> {
                        // The error callback rethrows, so request failures leave applySyncPost as
                        // exceptions and are mapped by the catch block below instead of being
                        // handled inside the callback.
                        throw error;
                    }, AgentType.AGENT_CHAT);
        } catch (Exception e) {
            log.error(e.getMessage());
            // The cause is checked, not the exception itself, because the network error can arrive
            // wrapped. A malformed URL or an unreachable host gets the message asking the user to
            // check the domain; every other failure gets the generic request failure.
            if (e.getCause() instanceof MalformedURLException || e.getCause() instanceof HostUnreachableException) {
                throw new ChatException(traceId, ChatI18nBundle.message("request.fail.check.romain"));
            } else {
                throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
            }
        }
        if (response.isEmpty()) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }
        return parseChatId(traceId, response.get());
    }

    /**
     * The response goes through handleErrorResponse before chat_id is read, so access-denied,
     * rate-limit, whitelist and error_code bodies are raised as their own ChatException first. A
     * successful body without chat_id, such as {"other":1}, falls through to the generic failure.
     */
    @NotNull
    private static String parseChatId(@NotNull String traceId, HttpResponse response) throws ChatException {
        JSONObject jsonObj = handleErrorResponse(traceId, response.getStatusCode(), response.getBodyAsString());
        log.info("Create sessions, response is: {}", jsonObj);
        String chatId = jsonObj.getString("chat_id");
        if (chatId != null) {
            return chatId;
        } else {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }
    }

    /**
     * The done flag is set first because startInStreamAdapter returns early once isDone is true,
     * so chunks still arriving after a manual stop are dropped. Listeners then receive
     * afterQuestion(false), and the stop is recorded for statistics with the current answer id and
     * whether the chat was inline.
     */
    @Override
    public void stopAnswer(@NotNull Project project, boolean isInline) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.setDone(true);
        //手动停止改变会话状态
        chatMessageManager.doneTheMessage();
        project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)
                .afterQuestion(false);
        DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), isInline);

    }

    /**
     * Entry point for a new answer: it enables syncing the question result from the answer, notes
     * the start time used for later timing, and hands the project's ChatMessageManager to
     * startAnswer.
     */
    @Override
    public void generateAnswer(@NotNull Project project, @NotNull String text, @NotNull String menuTask,
                               String agentId, @NotNull Map<String, Object> taskParameters,
                               QuestionBodyData body, boolean inline) {
        ChatMessageManager.getInstance(project).setSyncQuestionResultByAnswer(true);
        long startTime = System.currentTimeMillis();
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        startAnswer(project, text, agentId, body, inline, chatMessageManager, startTime);
    }

    /**
     * Sends the question as a server-sent-event POST and wires up the streaming callbacks. All
     * per-request state lives in one ChatInStreamParameters object that both callbacks share with
     * ChatMessageManager, so this method must finish filling it before the request starts.
     */
    private void startAnswer(@NotNull Project project, @NotNull String textCode, String agentId,
                             QuestionBodyData body, boolean inline,
                             ChatMessageManager chatMessageManager, long startTime) {
        // A new parameters object is made for every request and registered as the manager's last
        // one, so the manager always holds the state of the most recent stream.
        ChatInStreamParameters parameters = new ChatInStreamParameters();
        chatMessageManager.setLastChatInStreamParameters(parameters);
        //埋点时间
        parameters.respStartTime = System.currentTimeMillis();
        log.info("Chat respStartTime is:{}", parameters.respStartTime);
        parameters.requestDottingInfo = new RequestDottingInfoBuilder();
        // The language comes from the body's task parameters; a missing or non-string value
        // becomes "", for example an Integer 5 under "language" is ignored.
        Object languageObj = body.getTaskParameters().get("language");
        String language = languageObj instanceof String ? (String) languageObj : "";
        parameters.language = language;
        parameters.body = body;
        // The processing type is chosen before the request from task, agent id, language and body,
        // and it steers how the streamed text is post-processed and which card type is shown.
        parameters.chatStreamProcessType = PostProcessUtil.chatStreamProcessType(project, body.getTask(),
                agentId, language, body);
        // A new trace id is made for each answer; it keys the request-dedup cache below, the
        // headers saved for feedback, and every error notification for this request.
        String traceId = TsBotServiceUtil.getNewTraceId();
        parameters.traceId = traceId;
        String url = EnvUtils.getProperty(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL);
        // The agent service prepares its output state with the same parameters object before any
        // chunk can arrive.
        AgentService.getInstance(project).initBeforeOutput(agentId, parameters);
        // 记录请求头和请求体
        FeedBackService.getInstance(project).setRequestHeaderAndBody(
                LoginService.handleHeaders(traceId, AgentType.AGENT_CHAT), body);
        // For code agents only, a trace id already recorded as sent stops the method before any
        // request; otherwise the id is recorded so a later attempt with the same id is rejected.
        if (AgentUtil.isCodeAgent(body.getAgentId())) {
            if (ChatHttpRequestCache.hadSendRequest(traceId)) {
                log.warn("current request repeat {}", traceId);
                return;
            }
            ChatHttpRequestCache.addRequestId(traceId);
        }

        // The message callback runs once per received chunk, the error callback once on failure;
        // the title names the background task shown while the answer is generated.
        RequestService.getInstance(project).applySseSyncPostForChat(traceId, url, JSON.toJSONString(body),
                message -> {
                    // For code agents, a chunk that arrives after the cache marks this trace id's
                    // response as parsed is logged and dropped.
                    if (AgentUtil.isCodeAgent(body.getAgentId())
                            && ChatHttpRequestCache.hadParseResponse(traceId)) {
                        log.warn("current response had done. {}", traceId);
                        return;
                    }
                    try {
                        // Any exception raised while a chunk is handled, including IOException
                        // from the adapter, is turned into the generic failure notification
                        // followed by afterQuestion(false).
                        startInStreamAdapter(message, textCode, agentId, body, inline, parameters,
                                startTime, chatMessageManager);
                    } catch (Exception e) {
                        log.error("get answer error. ", e);
                        chatMessageManager.notificationErrorMessage(traceId,
                                ChatI18nBundle.message("request.fail"),
                                textCode, false, body);
                        project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)
                                .afterQuestion(false);
                    }
                },
                error -> {
                    // The error text may be a JSON ToolkitErrorResponse; when it parses, its URL,
                    // status code and body are added to the feedback record. Text that is not such
                    // JSON is only logged, and errorResponse stays null.
                    String errorMessage = error.getMessage();
                    log.error(errorMessage);
                    ToolkitErrorResponse errorResponse = null;
                    try {
                        errorResponse = JSON.parseObject(errorMessage, ToolkitErrorResponse.class);
                        FeedBackService.getInstance(project).addError("URL: " + errorResponse.getUrl()
                                + " HTTP CODE: " + errorResponse.getStatusCode() + "; "
                                + errorResponse.getResponsebody().toJSONString());
                    } catch (Exception e) {
                        log.warn("Error message is not a toolkit error response: {}", e.getMessage());
                    }
                    // With a structured error body, handleErrorResponse decides first: a
                    // ChatException goes to the manager's handleChatException and the callback
                    // returns at once, without the type-based notification or afterQuestion below.
                    // If the body has no error_code, it returns normally and the checks below
                    // still run.
                    if (ObjectUtils.isNotEmpty(errorResponse) && ObjectUtils.isNotEmpty(errorResponse.getResponsebody())) {
                        try {
                            handleErrorResponse(traceId, errorResponse.getStatusCode(),
                                    JSON.toJSONString(errorResponse.getResponsebody()));
                        } catch (ChatException e) {
                            chatMessageManager.handleChatException(project, body.getQuestion(), e, body.getTask());
                            return;
                        }
                    }
                    // This order decides which message wins: unknown host first, then timeout, then
                    // rate limit, then not-whitelisted, then the generic failure.
                    if (error instanceof UnknownHostException) {
                        chatMessageManager.notificationErrorMessage(traceId,
                                ChatI18nBundle.message("request.fail.check.romain"), textCode, false, body);
                    } else {
                        if (error instanceof TimeoutException) {
                            chatMessageManager.notificationErrorMessage(traceId,
                                    ChatI18nBundle.message("request.timeout"), textCode, false, body);
                        } else if (TsBotServiceUtil.isLimitedStatusCode(error)) {
                            chatMessageManager.notificationErrorMessage(traceId,
                                    ChatI18nBundle.message("request.limit"), textCode, false, body);
                        } else if (TsBotServiceUtil.isNotWhileList(error)) {
                            chatMessageManager.notificationErrorMessage(traceId,
                                    ChatI18nBundle.message("request.fail.not.whitelist"), textCode, false, body);
                        } else {
                            chatMessageManager.notificationErrorMessage(traceId,
                                    ChatI18nBundle.message("request.fail"), textCode, false, body);
                        }
                    }
                    // Each type-based branch above ends here, so listeners always learn that the
                    // question finished without an answer.
                    project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)
                            .afterQuestion(false);
                }, I18nBundle.message("chat.generation.task.title"), ChatRequestType.CHAT_REQUEST.getType());
    }


    /**
     * Maps an HTTP status and body to a ChatException or returns the parsed body. The checks run
     * in a fixed order: access denied and rate limited are decided by status alone, before the
     * body is parsed; then a body that parses to null gives the generic failure; then the
     * not-whitelisted status; then any non-empty error_code. Only a body that passes all of them
     * is returned.
     */
    private static JSONObject handleErrorResponse(@NotNull String traceId, int statusCode, String responseBody)
            throws ChatException {
        if (statusCode == HttpStatusCode.ACCESS_DENIED.getCode()) {
            throw new ChatException(traceId, ChatI18nBundle.message("not.authorized"));
        }
        if (statusCode == HttpStatusCode.LIMITED_REQUEST.getCode()) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.limit"));
        }

        // Body text that is not valid JSON makes the parser throw its own runtime exception, not
        // ChatException.
        JSONObject jsonObj = JSON.parseObject(responseBody);
        if (jsonObj == null) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }
        String errorCode = jsonObj.getString("error_code");
        String errorMsg = jsonObj.getString("error_msg");
        // The not-whitelisted status gives the whitelist message only when error_code is not in
        // WHITE_LIST_ERROR_CODE; with a listed code the method falls through, and since that code
        // is non-empty, the next check throws a ChatException carrying the server's code and
        // message.
        if (statusCode == HttpStatusCode.NOT_WHITELIST.getCode() &&
                !ErrorCode.WHITE_LIST_ERROR_CODE.contains(errorCode)) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail.not.whitelist"));
        }
        if (StringUtil.isNotEmpty(errorCode)) {
            log.error("Request error, response is: {}", responseBody);
            // This exception keeps the server's error_code and error_msg instead of a localized
            // text, so the caller can show the server's own explanation.
            throw new ChatException(traceId, errorCode, errorMsg);
        }
        return jsonObj;
    }

    /**
     * Handles one streamed chunk: it decodes the chunk as UTF-8 lines and lets
     * ChatMessageManager.startInStream parse them into the shared parameters object, then checks
     * whether the stream broke before an answer id was ever received.
     */
    private void startInStreamAdapter(@NotNull ByteBuffer message, @NotNull String text, String agentId,
                                      QuestionBodyData body, boolean inline, ChatInStreamParameters parameters,
                                      long startTime,
                                      ChatMessageManager chatMessageManager) throws IOException {
        log.info("chat answering");
        // Once the answer is done, for example after stopAnswer, later chunks are ignored here
        // without being parsed.
        if (chatMessageManager.isDone()) {
            return;
        }
        // The reader wraps the buffer's backing array; both streams are closed by
        // try-with-resources after parsing.
        try (InputStream inputStream = new ByteArrayInputStream(message.array());
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // 流式解析
            chatMessageManager.startInStream(reader, text, agentId, body, inline, startTime,
                    chatMessageManager, parameters);
        } catch (NumberFormatException e) {
            // Only NumberFormatException from parsing is swallowed; IOException and other
            // exceptions go up to the chunk callback in startAnswer.
            log.error("Exception capture and handling of character breakage in equal sign encoding");
        }

        // A broken stream with no answer id and no error already sent ends the answer with the
        // generic failure; the isErrorSend check keeps the user from getting a second error
        // message for the same request.
        if (StringUtil.isEmpty(parameters.answerId) && parameters.isBreak && !parameters.isErrorSend) {
            chatMessageManager.setDone(true);
            chatMessageManager.notificationErrorMessage(parameters.traceId,
                    ChatI18nBundle.message("request.fail"), text, false, body.getTask());
            log.error("answerId is null: " + text);
        }
    }

    /**
     * Fetches one page of knowledge repositories for the webview. It reads pageNum, pageSize and
     * searchText from the webview's JSON, sends them as query parameters with RAG headers, and on
     * success replaces the reply value with the total and list taken from the response.
     */
    @Override
    public void getKnowledgeRepoList(@NotNull Project project, String messageValue, boolean inline) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_KNOWLEDGE_REPO_LIST.getType());
        // "{}" is the default value, and it is what the webview receives whenever the lookup
        // fails.
        chatMessage.setValue(JSON.toJSONString(new JSONObject()));

        try {
            // A null messageValue parses to null, so the getString call below throws; the catch
            // logs it and the finally block still sends the empty reply.
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String pageNumber = jsonObject.getString("pageNum");
            String pageSize = jsonObject.getString("pageSize");
            String searchText = jsonObject.getString("searchText");
            // 调用接口获取知识库列表
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_KNOWLEDGE_REPO_LIST_URL);
            Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
            // The LinkedHashMap keeps the parameters in insertion order, and each one carries a
            // single value; the search text is sent under the kb-info parameter name.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(pageNumber);
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(pageSize);
                        }
                    });
                    put(KB_INFO_PARAM, new ArrayList<String>() {
                        {
                            add(searchText);
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(
                    project, url, headers, params
            );
            // This return and the status-code return below still run the finally block, so the
            // webview gets the empty default reply rather than no reply.
            if (response.isEmpty()) {
                log.error("Get knowledge repo list failed, response is empty!");
                return;
            }
            log.info("Get chat knowledge repo list. response code:{}, response:{}",
                    response.get().getStatusCode(), LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (!OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                return;
            }
            JSONObject result = ChatMessageUtil.getTotalAndListFromResponse(response.get().getBodyAsString());
            chatMessage.setValue(JSON.toJSONString(result));

        } catch (Exception e) {
            log.error("Get knowledge repo list error: " + e.getMessage());
        } finally {
            // The reply is sent from finally, so exactly one RETURN_KNOWLEDGE_REPO_LIST message
            // reaches the caller on every path; inline requests go to the inline panel as a raw
            // message, others through the chat manager.
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(project).getPanel().postRawMessage(jsonMessage);
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
            }
        }
    }

    /**
     * Same flow and same reply-on-every-path rule as getKnowledgeRepoList, but for assets of one
     * knowledge base: the webview's "sn" is sent as the kb serial parameter and searchText under
     * the fixed name parameter.
     */
    @Override
    public void getAssetList(@NotNull Project project, String messageValue, boolean inline) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_ASSET_LIST.getType());
        chatMessage.setValue(JSON.toJSONString(new JSONObject()));

        try {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String pageNumber = jsonObject.getString("pageNum");
            String pageSize = jsonObject.getString("pageSize");
            // The webview calls this field "sn", while the query parameter name comes from
            // KBSN_PARAM.
            String kbSn = jsonObject.getString("sn");
            String searchText = jsonObject.getString("searchText");
            // 调用接口获取资产列表
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_ASSET_LIST_URL);
            Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(pageNumber);
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(pageSize);
                        }
                    });
                    put(KBSN_PARAM, new ArrayList<String>() {
                        {
                            add(kbSn);
                        }
                    });
                    put(ASSET_NAME_PARAM, new ArrayList<String>() {
                        {
                            add(searchText);
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(
                    project, url, headers, params
            );
            if (response.isEmpty()) {
                log.error("Get asset list failed, response is empty!");
                return;
            }
            log.info("Get chat knowledge asset list. response code:{}, response:{}",
                    response.get().getStatusCode(), LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (!OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                return;
            }
            JSONObject result = ChatMessageUtil.getTotalAndListFromResponse(response.get().getBodyAsString());
            chatMessage.setValue(JSON.toJSONString(result));

        } catch (Exception e) {
            log.error("Get assert list error: " + e.getMessage());
        } finally {
            // Sent from finally, so failures reach the webview as a RETURN_ASSET_LIST message with
            // value "{}".
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(project).getPanel().postRawMessage(jsonMessage);
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
            }
        }
    }

    /**
     * 根据处理结果回复前端对应卡片样式
     *
     * @param menuTask 菜单任务
     * @param processType 流式处理类型
     * @return 卡片类型
     */
    public static String getCardType(@NotNull String menuTask, ChatStreamProcessType processType) {
        // The two workspace processing types get fixed card names; any other type, including null,
        // returns menuTask unchanged, since equals on the enum constant accepts null.
        if (ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS.equals(processType)) {
            return "workspace-keyword-extract";
        }
        if (ChatStreamProcessType.WORKSPACE_CHAT_PROCESS.equals(processType)) {
            return "workspace-chat";
        }
        return menuTask;
    }

    /**
     * Fetches usage information, forwards the raw response body to the webview, then uses the same
     * body to switch the RAG settings panel on or off. Timeouts, failures, empty responses and bad
     * status codes return without sending anything to the webview.
     */
    @Override
    public void getContextUsage(@NotNull Project project) {
        // 调用接口获取用量信息
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_CONTEXT_USAGE.getType());

        try {
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_USER_CONTENT_USAGE_URL);
            // The usage endpoint takes no query parameters, so an empty map is passed.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            // 创建异步任务以获取用量信息
            CompletableFuture<Optional<HttpResponse>> getUsageFromRemote = CompletableFuture.supplyAsync(() ->
                    LoginService.getInstance().syncGet(
                            project, url, TsBotServiceUtil.getHeaders(), params));
            Optional<HttpResponse> response;
            // The wait is limited to the number of seconds in the bundle key getUsageTimeout; a
            // value that is not a number fails parseInt and is handled by the general catch below
            // like any other failure.
            try {
                // 获取资源包用量接口超时时间
                int timeout = Integer.parseInt(CommonBundle.message("getUsageTimeout"));
                response = getUsageFromRemote.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.error("Get content usage timeout.");
                // The pending future is cancelled before returning, so nothing waits on it once
                // the method has given up.
                getUsageFromRemote.cancel(true);
                return;
            } catch (Exception e) {
                log.error("Get content usage failed, {}", e.getMessage());
                getUsageFromRemote.cancel(true);
                return;
            }
            if (response.isEmpty()) {
                log.error("Get content usage failed, response is empty!");
                return;
            }
            log.info("Get content usage. response code:{}, response:{}",
                    response.get().getStatusCode(), LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (!OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                return;
            }
            // The body is sent as a string value, not as a nested object, so the webview parses it
            // again.
            jsonObject.put("value", response.get().getBodyAsString());
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            chatMessageManager.sendChatMessage(JSON.toJSONString(jsonObject), false, false);

            StatisticsPluginInfo info = JSON.parseObject(response.get().getBodyAsString(), StatisticsPluginInfo.class);
            // A missing plugin info or show section, or package display turned off, leaves the RAG
            // settings enabled.
            if (info == null || info.getShow() == null || !info.getShow().isPackageEnable()) {
                RagConfigurationPanel.setRagSettingEnable(true);
                return;
            }
            // Missing package info or features also enable RAG settings; otherwise the first
            // feature named RAG_AGENT sets the flag, and if no such feature exists the setting is
            // left unchanged.
            if (info.getPackageInfo() == null || info.getPackageInfo().getFeatures() == null) {
                RagConfigurationPanel.setRagSettingEnable(true);
                return;
            }
            // 检查RAG代理功能是否启用
            info.getPackageInfo().getFeatures().stream()
                    .filter(features -> SKUFeatureEnum.RAG_AGENT.getName().equals(features.getName()))
                    .findFirst().ifPresent(features -> RagConfigurationPanel.setRagSettingEnable(features.isEnable()));
        } catch (Exception e) {
            log.error("Get content usage error: " + e.getMessage());
        }
    }

    /**
     * Checks the user's project on the server and tells the webview only about problems: a success
     * status, an empty response or an exception sends nothing. Otherwise it sends the server's
     * error_msg and a needCancel flag.
     */
    @Override
    public void checkUserProject(@NotNull Project project) {
        // 调用接口获取用户项目信息
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_CHECK_USER_PROJECT.getType());

        JSONObject jsonValue = new JSONObject();

        try {
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_USER_PROJECT);
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            // The request language header is added so the server returns error_msg in the IDE's
            // language.
            headers.put("X-Language", I18nUtil.getXLanguage());
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(
                    project, url, headers, new LinkedHashMap<>());

            if (response.isEmpty()) {
                log.error("Get user projects failed, response is empty!");
                return;
            }

            log.info("Get user projects. response code:{}, response:{}",
                    response.get().getStatusCode(), LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));

            if (response.get().getStatusCode() == HttpStatusCode.SUCCESS.getCode()) {
                return;
            }
            // A non-success body that is not a JSON object leaves responseBody null or throws;
            // both end in the catch below, which only logs.
            JSONObject responseBody = JSON.parseObject(response.get().getBodyAsString());
            String errorCode = responseBody.getString("error_code");
            String errorMessage = responseBody.getString("error_msg");
            jsonValue.put("message", errorMessage);

            // needCancel is true only when error_code equals this exact literal; every other code,
            // including a missing one, gives false.
            jsonValue.put("needCancel", "TM.00020006".equals(errorCode));
            jsonObject.put("value", jsonValue.toJSONString());

            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } catch (Exception e) {
            log.error("Get user projects error: " + e.getMessage());
        }
    }

    /**
     * Asks the server to create the user's default project with an empty body and no agent type.
     * The response is only logged, not parsed, and every failure is logged and swallowed.
     */
    @Override
    public void createUserDefaultProject(@NotNull Project project) {
        try {
            String traceId = TsBotServiceUtil.getNewTraceId();
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_CREATE_USER_PROJECT);
            Optional<HttpResponse> response = LoginService.getInstance().applySyncPost(
                    project, traceId, url, "", error -> {
                        // Rethrown so request failures reach the catch block below instead of
                        // being handled in the callback.
                        throw error;
                    }, null);

            if (response.isEmpty()) {
                log.info("Post to create user projects response is empty.");
                return;
            }

            log.info("Post to create user projects. response code:{}, response:{}",
                    response.get().getStatusCode(), LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
        } catch (Exception e) {
            log.error("Post to create user projects error: " + e.getMessage());
        }
    }

    @Override
    public void getUserInfo(@NotNull Project project, String messageValue) {
        // When the user is not logged in, nothing is sent back to the webview.
        if (!LoginService.getInstance().isLogin()) {
            log.info("get answer need to login");
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_INFO.getType());

        Map<String, Object> value = new HashMap<>();
        // The reply value holds only the nickname, taken from the login service at call time.
        value.put("nickname", LoginService.getInstance().getNickName());
        jsonObject.put("value", value);

        chatMessageManager.sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * Starts a login that does not use the toolkit. For the two listed login types the webview is
     * first told that login is in progress; for every type the plugin status becomes in-progress
     * and the raw message data is passed to ToolkitService. Null or non-JSON data leaves
     * jsonObject null, and getString then throws.
     */
    @Override
    public void loginWithoutToolkit(@NotNull Project project, String messageData) {
        JSONObject jsonObject = JSON.parseObject(messageData);
        String loginType = jsonObject.getString("loginType");
        if ("WEB".equals(loginType) || "haier".equals(loginType)) {
            // 网页登录直接返回客户端登录按钮
            sendCancelLogin(project);
        }
        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.IN_LOGIN_PROGRESS);
        // 登录方法
        ToolkitService.getInstance(project).loginWithoutToolkit(messageData);
    }

    @Override
    public void cancelLogin(@NotNull Project project) {
        ToolkitService.getInstance(project).cancelLogin();
    }

    /**
     * Posts a returnLoginStatus message with the value inLoginProgress to the chat webview.
     */
    public void sendCancelLogin(@NotNull Project project) {
        ChatMessage info = new ChatMessage();
        info.setType("returnLoginStatus");
        info.setValue("inLoginProgress");
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(info), false, false);
    }

    /**
     * Collects the system, IdP, IAM and AK/SK info maps from ToolkitService and sends them
     * together as one RETURN_LOGIN_USER message. The loginType field is always "IAM", whichever
     * maps are filled.
     */
    @Override
    public void sendLoginInfo(@NotNull Project project) {
        ChatMessage loginInfo = new ChatMessage();
        Map<String, Object> userInfo = new HashMap<>();
        Map<String, Object> systemUserInfo = ToolkitService.getInstance(project).getSystemUserInfo();
        Map<String, Object> idpUserInfo = ToolkitService.getInstance(project).getIdpUserInfo();
        Map<String, Object> iamUserInfo = ToolkitService.getInstance(project).getIamUserInfo();
        Map<String, Object> akskInfo = ToolkitService.getInstance(project).getAkSkInfo();
        // 发送登录信息
        loginInfo.setType(ChatMessagePostType.RETURN_LOGIN_USER.getType());
        userInfo.put("systemUserInfo", systemUserInfo);
        userInfo.put("idpUserInfo", idpUserInfo);
        userInfo.put("iamUserInfo", iamUserInfo);
        userInfo.put("akskInfo", akskInfo);
        userInfo.put("loginType", "IAM");
        String userInfoValue = JSON.toJSONString(userInfo);
        loginInfo.setValue(userInfoValue);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(loginInfo), false, false);
    }

    @Override
    public void setDefaultLocale(@NotNull Project project) {
        String localeLanguage = I18nUtil.getLocaleLanguage();
        // "zh" selects Chinese; any other value, including null, selects English, since the
        // literal's equals accepts null.
        Locale locale = "zh".equals(localeLanguage) ? Locale.CHINESE : Locale.ENGLISH;
        // The chosen locale is pushed to three separate subsystems so their texts match the chat
        // language.
        com.huawei.utcore.common.utils.I18nUtil.setUtLanguage(locale);
        com.huawei.localcore.common.util.I18nUtil.setLocalCoreLanguage(locale);
        ToolkitService.getInstance(project).setLocalCoreLanguage(locale);
    }

    /**
     * Applies the webview's auto-update switch to every open project, not only myProject. The work
     * runs on a pooled thread, and for each project it updates the push task flag, sends the
     * resulting index status, then starts index management when the switch is on or disposes the
     * project's index manager when it is off.
     */
    @Override
    public void localIndexAutoUpdate(Project myProject, String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            // Null or empty JSON stops the task before any state changes.
            if (ObjectUtils.isEmpty(jsonObject)) {
                return;
            }
            // getBooleanValue yields false for a missing key, so a message without
            // localIndexAutoUpdate turns auto-update off everywhere.
            boolean codebaseAutoUpdate = jsonObject.getBooleanValue("localIndexAutoUpdate");
            // The global flag is stored as text, so it holds "true" or "false".
            CodeBaseAutoUpdate.getInstance().codebaseAutoUpdateEnable = Boolean.toString(codebaseAutoUpdate);
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(codebaseAutoUpdate);
                // 返回当前项目向量库状态
                ChatMessage chatMessage = new ChatMessage();
                // The status is sent before indexing starts or the manager is disposed, so it
                // carries the updated flag together with the previous index state.
                chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
                chatMessage.setValue(JSONObject.toJSONString(CodeBaseIndexManager.getInstance(project).codebasePushTask));
                ChatMessageManager.getInstance(project)
                    .sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                if (codebaseAutoUpdate) {
                    CodeBaseIndexManager.getInstance(project).executeIndexManagement();
                } else {
                    CodeBaseIndexManager.getInstance(project).dispose();
                }
            }
        });
    }

    /**
     * Serializes the project's whole codebasePushTask as the value of a
     * RETURN_REMOTE_VECTOR_STORE_STATUS message; the index commands below call it after each
     * change to the task.
     */
    private void returnIndexStatus(Project project) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
        chatMessage.setValue(JSONObject.toJSONString(CodeBaseIndexManager.getInstance(project).codebasePushTask));
        ChatMessageManager.getInstance(project)
            .sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * The status is set to INDEXING and reported before indexing begins, so the webview shows
     * progress right away; localReindexing and localSyncUpdateIndex do the same steps.
     */
    @Override
    public void localStartIndex(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            // 开始索引
            CodeBaseService.getInstance().executeIndexManagement(myProject, false);
        });
    }

    @Override
    public void localPauseIndex(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Pausing happens first; the PAUSE status is set and reported only after the pause
            // call returns.
            CodeBaseService.getInstance().codebasePushTaskPause(myProject);
            log.info("[codebase] pause codebase index end, update status to PAUSE");
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("PAUSE");
            returnIndexStatus(myProject);
        });
    }

    @Override
    public void localRestartIndex(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // INDEXING is reported before the restart call, as in localStartIndex.
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            CodeBaseService.getInstance().codebasePushTaskReStart(myProject);
        });
    }

    /**
     * Cancels the push task, then replaces it with a new CodeBasePushTask marked EXPIRED. Only the
     * auto-update flag, the over-limit flag and the file total are copied from the old task; every
     * other field takes the new object's default value.
     */
    @Override
    public void localDeleteIndex(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            CodeBaseService.getInstance().codebasePushTaskCancel(myProject);
            log.info("[codebase] delete codebase index end, update status to EXPIRED");
            CodeBasePushTask codeBasePushTask = new CodeBasePushTask();
            codeBasePushTask.setIndexStatus("EXPIRED");
            codeBasePushTask.setLocalIndexAutoUpdate(
                    CodeBaseIndexManager.getInstance(myProject).codebasePushTask.isLocalIndexAutoUpdate());
            codeBasePushTask.setOverLimit(CodeBaseIndexManager.getInstance(myProject).codebasePushTask.isOverLimit());
            codeBasePushTask.setFileTotal(
                    CodeBaseIndexManager.getInstance(myProject).codebasePushTask.getFileTotal());
            // The swap comes after all the copies because each copy reads from the old task
            // through the manager.
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask = codeBasePushTask;
            returnIndexStatus(myProject);
        });
    }

    @Override
    public void localReindexing(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            // 重新索引
            CodeBaseService.getInstance().executeIndexManagement(myProject, false);
        });
    }

    @Override
    public void localSyncUpdateIndex(Project myProject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            // 更新索引
            CodeBaseService.getInstance().executeIndexManagement(myProject, false);
        });
    }

    @Override
    public void checkRemoteVectorStoreStatus(Project myProject, String value) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Only reports the current index status; no index work is started.
            returnIndexStatus(myProject);
        });
    }

    /**
     * Resolves an absolute path to a VirtualFile and opens it in an editor on the event dispatch
     * thread; a path with no file is logged and skipped. The false argument opens the editor
     * without moving focus to it.
     */
    private void openFile(Project project, String filePath) {
        VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, project);
        if (virtualFile == null) {
            log.error("[codebase] The codebase ignore file to be opened is null.");
            return;
        }
        ApplicationManager.getApplication().invokeLater(
            () -> FileEditorManager.getInstance(project).openFile(virtualFile, false));
    }

    /**
     * Opens the project's .codebaseignore file, found at basePath/<project-level
     * root>/.codebaseignore. If the file is missing, its directory and an empty file are created
     * first. A project with no base path, or any failure to create them, is logged, and then
     * nothing is opened.
     */
    @Override
    public void editIgnoreIndexFile(Project project) {
        String basePath = project.getBasePath();
        if (ObjectUtils.isEmpty(basePath)) {
            log.warn("[codebase] project base path is empty");
            return;
        }
        String ignoreFileDirectoryPath = project.getBasePath() + "/" + VersionUtil.getProjectLevelRootName();
        File ignoreFileDirectory = new File(ignoreFileDirectoryPath);
        String ignoreFilePath = ignoreFileDirectoryPath + "/.codebaseignore";
        File ignoreFile = new File(ignoreFilePath);
        if (ignoreFile.exists()) {
            openFile(project, ignoreFilePath);
            return;
        }
        try {
            if (!ignoreFileDirectory.exists()) {
                if (!ignoreFileDirectory.mkdirs()) {
                    log.error("[codebase] Failed to create directory for codebase ignore file: {}",
                        ignoreFileDirectory.getAbsolutePath());
                    return;
                }
            }
            // createNewFile returns false when the file already exists, for example if it appeared
            // after the check above; that case is logged as a failure and the file is not opened.
            if (ignoreFile.createNewFile()) {
                openFile(project, ignoreFilePath);
            } else {
                log.error("[codebase] Failed to create codebase ignore file: {}", ignoreFile.getAbsolutePath());
            }
        } catch (IOException e) {
            log.error("[codebase] Error creating codebase ignore file", e);
        }
    }

    @Override
    public void viewLocalIgnoredFile(Project project) {
        // The index file path comes from CodeBaseService, and openFile logs and skips it when no
        // such file exists.
        String filePath = CodeBaseService.getInstance().codebaseIndexFile(project);
        log.info("[codebase] codebase index file path is {}", filePath);
        openFile(project, filePath);
    }
}
