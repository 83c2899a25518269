/*
 * Connects the chat webview to the IDE for one project. handleMessage parses each JSON message
 * from the sidebar or the inline chat panel and dispatches on its type field. Replies go back
 * through sendChatMessage, which runs window.postMessageForJava in the embedded browser on the
 * EDT. getInstance keeps one manager per project in a static map. addQuestion clears the done flag
 * and queues session creation and getAnswer on a one-thread executor. startInStream turns the SSE
 * answer into sidebar or inline updates and ends through sendDoneMessage or doneTheMessage. These
 * steps share the done flag, chat id, agent id and the webview message saved by
 * setJsonObjectFromWebview, so that message must be set before addQuestion runs.
 */
package com.huawei.snap.chat.components;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.diff.DiffTool;
import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.diff.util.GeneratedFileUtil;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.listener.ProjectStateListener;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.CommitInfo;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.prompt.PromptService;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.CommitInfoUtil;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.gts.common.dboperate.service.impl.LangChainServiceImpl;
import com.huawei.gts.common.dto.LangChainDTO;
import com.huawei.snap.chat.action.InlineChatQuestionAction;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.util.AgentCodebaseUtils;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.DottingEntity;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.InitConfigData;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.PluginConfigChange;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.model.WidgetMessageCodeEnum;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.postprocess.WorkspaceNewUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.service.CacheService;
import com.huawei.snap.chat.service.ExpertisesService;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.ChatHistoryPersistentState;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ChatSessionUtil;
import com.huawei.snap.chat.util.CodeMatePutCardUtil;
import com.huawei.snap.chat.util.EditorUtils;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.SvgToClipboard;
import com.huawei.snap.chat.util.SymbolsSearchUtil;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.codebase.service.AgentCodebaseService;
import com.huawei.snap.codebasecore.util.CodeBaseSearchState;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.DottingRequestInfo;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.ui.UIUtil;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import okhttp3.Call;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天消息管理类
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    /**
     * Holds the same key that getDotStr and handleRelatedQuestion read as a literal from the text
     * parts of a question: the related question the user clicked.
     */
    private static final String RELATED_QUESTION_DOT_FLAG = "acceptionQuestion";

    /**
     * Holds the same key that getDotStr reads as a literal: the name of the card that started the
     * question, which handlePutCardDot copies into the request dotting info.
     */
    private static final String PUT_CARD_DOT_FLAG = "putCardName";

    /**
     * startInStream drops a line of this length or less after stripping its SSE prefix. For
     * example, "{}" is 2 characters and is skipped before any JSON parsing.
     */
    private static final int MIN_ANSWER_LENGTH = 2;

    private boolean toolFlag = false;
    /**
     * End-of-stream text in the answer stream. startInStream compares against the same literal
     * "[DONE]" to tell the final event from partial text.
     */
    public static final String DONE_FLAG = "[DONE]";
    /**
     * Characters not allowed in file names on common file systems. saveMarkdown applies the same
     * pattern as a literal and turns each match into "_".
     */
    private static final String INVALID_CHARACTERS = "[<>:\"/\\\\|?*]";
    /**
     * Source of the random answer id that notificationErrorMessage gives to an error answer, so
     * that the webview can treat it as a separate answer entry.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Remembered so that a second complaint request, arriving while the modal dialog is still
     * showing, does not open another dialog.
     */
    private ShowComplainInterfaceDialog showComplainInterfaceDialog;
    /**
     * Keyed by Project. getInstance fills it, and the Disposer callback registered there removes
     * the entry when the project is disposed.
     */
    private static final ConcurrentHashMap<Project, ChatMessageManager> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();
    /**
     * The project that every handler in this manager acts on. It is set once by the private
     * constructor.
     */
    private Project myProject;

    /**
     * Limit, in document characters, for a single context file. validateFileSize compares against
     * it. updateModelInfo sets it from the model's input_length, or back to 20000 when that value
     * is not positive.
     */
    public int maxContentFileSize = 20000;
    /**
     * Truncation limit in characters. updateModelInfo takes it from the model only for the default
     * agent, and uses 16000 for any other agent or a non-positive value.
     */
    public int maxTruncateLength = 16000;

    /**
     * Model picked in the webview. updateModelInfo empties it for agents other than the default
     * one, because only the default agent supports model selection.
     */
    public String currentSelectModelId = "";

    /**
     * HTTP call of the current request. clearConversation cancels it when it is set.
     */
    private Call call;

    /**
     * Sidebar panel. After the web page loads, sendWebLoadCompleteMessage shows its chat view when
     * loading is done with Swing.
     */
    private ChatToolLocalWindowPanel chatToolWindowPanel;

    /**
     * Browser that sendChatMessage posts to. While it is null, outgoing messages are dropped
     * without error.
     */
    private CefBrowser cefBrowser;

    /**
     * An empty value makes addQuestion create a new session before asking. clearConversation
     * empties it, and setChatID or setMyChatId set it.
     */
    private String myChatId = ""; // 当前对话框的chatId

    /**
     * 当前回答的ID
     */
    private String answerId = "";

    /**
     * 当前选择的agentId
     */
    private String myAgentId = "";

    private String myModelId = "";

    private String myTaskSource = "";

    private String myTask = "";
    /**
     * Time at which addQuestion accepted the current question, in epoch milliseconds.
     */
    private long triggerTime = 0;

    /**
     * True when no sidebar or inline answer is running. addQuestion sets it to false, and each
     * doneTheMessage overload sets it back to true. startInStream stops reading once it is true,
     * and sendChatMessage drops answer messages queued after it became true.
     */
    private boolean done = true;

    /**
     * True after the webview has reported that it finished loading. It keeps
     * sendWebLoadCompleteMessage from running its start-up steps twice, and reset sets it to false
     * before a reload.
     */
    private boolean init = false;

    /**
     * Set by reset. While the page is not initialised and no answer is running, it makes the
     * history handlers rebuild the tool window.
     */
    private boolean refreshing = false;

    private boolean isSlash = false;

    /**
     * Attempt number of the current question. handleMessage resets it to 1 for a new question and
     * raises it for a re-answer, and getChatBody reads it back from the value map.
     */
    private int attempt = 1;

    private boolean enterFromWebView = false;


    /**
     * 与前端交互获取的agentId
     */
    private String currentAgentId = "";

    /**
     * Editor selection that the current question was asked about. It supplies the source file path
     * of answers and the base text for generateDiffFiles, and handleResponseDoneInfo clears it.
     */
    private TextDetail previewTextDetail;

    private String actionQuestion; // 执行action指令时，保存用户的question

    /**
     * Message in webview format, held until setInit(true) posts it to the browser once and then
     * sets the field to null.
     */
    private String messageToChat;

    /**
     * Raw webview-format message, held until setInit(true) runs it through addQuestionByClick once
     * and then sets the field to null.
     */
    private String messageToServer;
    /**
     * Kept so that showWebDialog opens at most one modal web dialog at a time, and so that
     * closeWebDialog can close it.
     */
    private ShowWebDialog showWebDialog;

    /**
     * Result published to StreamAnswerListener subscribers after a question. addQuestion sets it
     * to false before each question.
     */
    private boolean questionResult;

    private String extensionId;

    private String extensionVersion;

    public String preParams;
    public String postParams;

    private boolean hasReviewTask;

    /**
     * 与前端交互获取的消息内容
     */
    private JSONObject jsonObjectFromWebview;

    /**
     * When true, the finally block of addQuestion does not publish afterQuestion itself.
     * addQuestion sets it to false before each question.
     */
    private boolean syncQuestionResultByAnswer;

    /**
     * One worker thread with an unbounded queue, so the tasks queued by addQuestion and
     * showNotImplementedAsync run one after another in the order they were submitted. The Disposer
     * callback in getInstance shuts it down.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue());

    /**
     * Task of the answer being post-processed. startInStream sets it just before
     * PostProcessUtil.postProcess runs.
     */
    private String taskType = "";

    /**
     * clearConversation reads the task of this request to decide whether a running sidebar answer
     * must be ended when the conversation is cleared.
     */
    private ChatInStreamParameters lastChatInStreamParameters = null;

    /**
     * Cleared by reset so that the state of the JDK upgrade panel is worked out again after a
     * reload.
     */
    private boolean hasJdkUpgrade = false;

    /**
     * Private, so instances come from getInstance and there is one per project.
     */
    private ChatMessageManager(@NotNull Project project) {
        myProject = project;
    }


    /**
     * Stores messages to replay when the page next reaches setInit(true). chatMessage is posted to
     * the browser and proxyMessage goes through handleMessage. Either argument may be null to skip
     * that step.
     */
    public void setMessages(String chatMessage, String proxyMessage) {
        this.messageToChat = chatMessage;
        this.messageToServer = proxyMessage;
    }

    /**
     * 根据project获取类对象
     *
     * @param project project
     * @return ChatMessageManager
     */
    public static ChatMessageManager getInstance(@NotNull Project project) {
        // computeIfAbsent creates at most one manager per project, even when callers race. The
        // entry is removed and its worker shut down when the project is disposed.
        ChatMessageManager instance =
                INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, key -> {
                    ChatMessageManager manager = new ChatMessageManager(project);
                    Disposer.register(project, () -> {
                        INSTANCE_MAP_BY_PROJECT.remove(project);
                        manager.executorService.shutdown();
                    });
                    return manager;
                });
        INSTANCE_MAP_BY_PROJECT.put(project, instance);
        return instance;
    }

    /**
     * Handles one raw message from a webview. Each branch that matches the type returns, and a
     * type that matches no branch is logged as an error. Parsing and the field reads happen before
     * the try block, so text that is not a JSON object throws to the caller, while an exception
     * inside a branch is logged and swallowed.
     */
    public void handleMessage(@NotNull String message) {
        JSONObject jsonObjectMessage = JSONObject.parseObject(message);

        String messageValue = jsonObjectMessage.getString("value");
        String messageType = jsonObjectMessage.getString("type");
        String messageAnswerId = jsonObjectMessage.getString("answerId");
        String messageChatId = jsonObjectMessage.getString("chatId");
        String utFilePath = jsonObjectMessage.getString("test_FilePath");
        String menuTask = jsonObjectMessage.getString("menuTask");
        String messageData = jsonObjectMessage.getString("data");
        // A missing inline flag means the reply goes to the sidebar, not to the inline chat panel.
        boolean inline = jsonObjectMessage.getBoolean("inline") != null ? jsonObjectMessage.getBoolean("inline") : false;
        // getBooleanValue returns false when the key is absent, so showTextRequiredMessage then
        // skips its login check.
        boolean isNeedCheckLogin = jsonObjectMessage.getBooleanValue("needCheckLogin");

        try {
            // 提问
            if (ChatMessageGetType.ADD_QUESTION.getType().equals(messageType)) {
                log.info("chat answer question");
                // Saved before anything else, because getChatBody, getModuleInfo, getValue and
                // isCaseCardTrigger all read this object while the answer is built and streamed.
                setJsonObjectFromWebview(jsonObjectMessage);
                Map<String, Object> valueMap = ChatMessageUtil.getValueMap(myProject, jsonObjectMessage);
                // Attempt rule: a new question resets it to 1. A re-answer uses the attempt sent
                // by the webview, or the stored attempt plus one when none was sent. For example,
                // with attempt at 2, a re-answer without the field gives 3 and one with attempt 5
                // gives 5.
                boolean isReAnswer = jsonObjectMessage.getBooleanValue("reAnswer");
                int attemptFromMessage = jsonObjectMessage.getIntValue("attempt");
                if (isReAnswer) {
                    attempt = attemptFromMessage == 0 ? attempt + 1 : attemptFromMessage;
                } else {
                    attempt = 1;
                }
                valueMap.put("attempt", attempt);
                valueMap.put("reAnswer", isReAnswer);

                // The code agent needs its knowledge repository search tool set up before the
                // question is sent.
                if (AgentUtil.isCodeAgent(jsonObjectMessage.getString("agentId"))) {
                    CodeAgentService.getInstance(myProject).initKnowledgeRepoSearchTool();
                }
                // A question without a value field is sent as empty text instead of null.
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
                // Records that the user accepted the disclaimer. addQuestion checks this through
                // checkBeforeAddQuestion before any question is sent.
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
                // The false argument marks this as a sidebar stop, not an inline one.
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
                // Clipboard and image work runs later on the EDT instead of on the thread of the
                // browser callback.
                ApplicationManager.getApplication().invokeLater(() -> copySvgToClipboard(messageValue, jsonObjectMessage.getString("themeColor")));
                return;
            }
            // 右键粘贴
            if (ChatMessageGetType.RIGHT_CLICK_PASTE.getType().equals(messageType)) {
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
                // The request id goes along so that the inserted code can be linked to the answer
                // it came from.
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
                // index selects which generated code block of the request to compare.
                // generateDiffFiles saves the blocks under this id and index.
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
                // messageAnswerId is the answer being rated, so a vote can target any earlier
                // answer and not only the current one.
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
                // Deletes the code agent's temporary files for the conversation, resends the input
                // limit and then clears the chat state.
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
                // The user's question is saved before the action runs, so the action can read it
                // through getActionQuestion.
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
                // The whole raw message is passed on, not just its value.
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
                // The request runs on a pooled thread so that the browser callback thread is not
                // blocked by network work.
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
                // The dialog receives the whole raw message and reads its own fields from it.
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
                    // The raw message is dotted together with the chat id that is current when the
                    // EDT task runs.
                    DottingService.getInstance(myProject).dottingAccept(message, myChatId);
                });
                return;
            }
            if (ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType().equals(messageType)) {
                sendMessageToPlugin(jsonObjectMessage);
                return;
            }
            if (ChatMessageGetType.CLOUD_DRAGON_TOKEN_EXPIRED.getType().equals(messageType)) {
                log.info("The token expires. message ==> {}", LogConfigUtil.getPrettyStrFromStr(messageValue));
                ChatMessageService.getInstance().showLoginDialog(myProject);
                return;
            }
            if (ChatMessageGetType.WIDGET_EXCEPTION.getType().equals(messageType)) {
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
                // The reply echoes the key, so the webview can match the cached value to the
                // request it sent.
                String value = CacheService.getInstance().getCacheByKey(messageValue);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("type", ChatMessageGetType.SEND_CACHE_VALUE.getType());
                jsonObject.put("key", messageValue);
                jsonObject.put("value", value);
                sendChatMessage(JSON.toJSONString(jsonObject), false, false);
                return;
            }

            if (ChatMessageGetType.DOTTING_REQUEST.getType().equals(messageType)) {
                RequestInfo requestInfo = JSONObject.parseObject(messageValue, RequestInfo.class);
                // Cards with no type and the "code-generate" card are not reported from here.
                if (StringUtils.isBlank(requestInfo.getCardType()) || "code-generate".equals(requestInfo.getCardType())) {
                    return;
                }
                // A UT QA-show card is reported under the class UT type.
                if (MenuTaskEnum.UT_QA_SHOW.getType().equals(requestInfo.getCardType())) {
                    requestInfo.setCardType(MenuTaskEnum.CLASS_UT.getType());
                }
                // dotRequest runs inside a read action.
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
                try{
                    // The value is a map of column filters for the local AST table. The matching
                    // rows are returned to the webview as a JSON string, and an error is logged
                    // without any reply.
                    Map<String, Object> hashMap = JSONObject.parseObject(messageValue, Map.class);
                    List<LangChainDTO> byColumn = LangChainServiceImpl.getInstance().findByColumn(hashMap);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", ChatMessageGetType.SEND_LOCAL_AST_RESULT.getType());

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
                // The HTTP proxying done by sendWidgetRequest runs off the browser callback
                // thread.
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
            if (ChatMessageGetType.INLINE_CHAT_INPUT_FOCUS.getType().equals(messageType)) {
                updateWebStatus(messageValue);
                return;
            }

            if (ChatMessageGetType.OPEN_URL_IN_EDITOR.getType().equals(messageType)) {
                FileUtils.openWebPageOnEditor(jsonObjectMessage, myProject);
                return;
            }

            if (ChatMessageGetType.QUERY_FILE_SELECTOR.getType().equals(messageType)) {
                // The file chooser is shown on the write thread, and the result echoes
                // messageAnswerId so that the webview can tell which answer asked for the file.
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
            if (ChatMessageGetType.CREATE_WORKSPACE.getType().equals(messageType)) {
                WorkspaceNewUtil.getInstance(myProject).createWorkspace(jsonObjectMessage);
                // The asset list is sent again after a workspace is created, so the new workspace
                // shows up in the webview.
                ChatMessageService.getInstance().getAssetList(myProject, messageValue, inline);
                return;
            }
            if (ChatMessageGetType.ABORT.getType().equals(messageType)) {
                abortGeneration(true);
                return;
            }
            if (ChatMessageGetType.HEIGHT.getType().equals(messageType)) {
                // The value is the new content height in pixels. A value that is not a number
                // throws NumberFormatException, which the outer catch logs.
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
                // The whole raw message is handed to the inline question action through submit.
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
                // The value is the step through the regenerated answers, for example 1 for the
                // next one and -1 for the previous one.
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
                // The step guide state is stored exactly as the webview sent it, with no parsing.
                CodeElfPersistentState.getInstance().stepGuideStorage = messageValue;
                return;
            }

            // 获取默认文件列表
            if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_FILES.getType().equals(messageType)) {
                // false asks for opened files. The folder branch below calls the same method with
                // true.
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
                // An empty result means that no newer plugin build could be found. That case is
                // logged and nothing is installed.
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
                // The same handler serves the sidebar and the inline chat, and the boolean picks
                // which stored shortcut setting is changed.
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
                // The codebase is rebuilt right after the stored configuration changes, so the new
                // settings take effect.
                AgentCodebaseUtils.updateCodebaseConfig(myProject, messageValue);
                AgentCodebaseService.getInstance(myProject).rebuild();
                return;
            }
            if (ChatMessageGetType.BUILD_CODEBASE.getType().equals(messageType)) {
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
                // The tool runs under the agent id last received from the webview, not the one
                // saved with the question.
                AgentService.getInstance(myProject).executeTool(messageValue, currentAgentId);
                return;
            }
            if (ChatMessageGetType.UPDATE_ASK_AGENT_STATUS.getType().equals(messageType)) {
                // Boolean.parseBoolean turns any value other than "true" (in any letter case) into
                // false.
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
                // The raw message is parsed again with field order kept, because the workflow
                // receives this ordered object instead of the one parsed above.
                DTAgentWorkflow.startAgent(JSONObject.parseObject(message, Feature.OrderedField), myProject);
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

            // Reached only when no branch matched, so a type added to the webview needs a branch
            // above.
            log.error("Unprocessed type: {}", messageType);
        } catch (Exception e) {
            log.error("handleMessage exception. {}", e.getMessage(), e);
        }
    }

    /**
     * Sends a tip about terminal support when TerminalContextUtil returns one. When it returns
     * null, nothing is sent.
     */
    private void terminalAdaptedTip() {
        String terminalAdaptedTip =  TerminalContextUtil.returnTerminalTips(myProject);
        if(terminalAdaptedTip != null) {
            JSONObject terminalTip = new JSONObject();
            terminalTip.put("type", ChatMessagePostType.CONTEXT_TERMINAL_TIP_MESSAGE.getType());
            terminalTip.put("value", terminalAdaptedTip);
            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(terminalTip), false, false);
        }
    }

    /**
     * Starts loading the agent configuration on a pooled thread. On internal builds it also sends
     * the file regex that code generation needs.
     */
    private void returnAgentConfig(String messageValue, boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> UserModelService.getInstance().getAgentConfig(myProject, messageValue, inline));

        if (VersionUtil.isInternal()) {
            // Non-blocking initialization of settings related to code generation
            ApplicationManager.getApplication().executeOnPooledThread(this::getStoryToCodeInitSettings);
        }
    }

    /**
     * Stores the codebase search switch per project, keyed by the project base path. For example,
     * "true" for a project at /work/app stores /work/app -> true. An empty map in the state is
     * replaced by a new one, which is written back.
     */
    private void storeCodebaseSearch(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Map<String, Boolean> codebaseSearchEnable = Objects.requireNonNull(CodeBaseSearchState.getInstance()
                    .getState()).codebaseSearchEnable;
            if (ObjectUtils.isEmpty(codebaseSearchEnable)) {
                codebaseSearchEnable = new HashMap<>();
            }
            codebaseSearchEnable.put(myProject.getBasePath(), Boolean.parseBoolean(messageValue));
            CodeBaseSearchState.getInstance().codebaseSearchEnable = codebaseSearchEnable;
        });
    }

    /**
     * Returns the stored shortcut setting to the sidebar or to the inline chat panel. A setting
     * that was never stored is sent as an empty string.
     */
    private void getShortCutKeyStrategy(boolean inlineChat) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", inlineChat ?
                ChatMessagePostType.RETURN_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType() :
                ChatMessagePostType.RETURN_SHORT_CUT_KEY_STRATEGY.getType());
        String value = inlineChat ?
                CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy :
                CodeElfPersistentState.getInstance().shortCutKeyStrategy;
        jsonObject.put("value", value == null ? "" : value);
        if (inlineChat) {
            InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonObject.toJSONString());
        } else {
            ChatMessageManager.getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
        }
    }

    /**
     * Stores the type field of the JSON value as the shortcut setting. A value without that field
     * stores null, which getShortCutKeyStrategy later returns as "".
     */
    private void chatEnterTypeChange(String messageValue, boolean inlineChat) {
        JSONObject value = JSONObject.parseObject(messageValue);
        String type = value.getString("type");
        if (inlineChat) {
            CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy = type;
        } else {
            CodeElfPersistentState.getInstance().shortCutKeyStrategy = type;
        }
    }

    private void getMarketplaceInstalled() {
        // The plugin counts as present only when one installed plugin has exactly this name and is
        // enabled.
        IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
        boolean installed = Arrays.stream(plugins)
                .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && plugin.isEnabled());

        if (installed) {
            log.info("The McpMarketPlace plugin has been started.");
        } else {
            log.info("The McpMarketPlace plugin has not been started.");
        }

        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_MARKETPLACE_INSTALLED.getType());
        resultObj.put("value", installed);

        ChatMessageManager.getInstance(myProject).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Switches from this plugin's tool window to the marketplace plugin's tool window on the EDT.
     * When the marketplace plugin is not enabled, or its tool window is not registered, nothing is
     * shown.
     */
    private void openMarketplace() {
        log.info("[openMarketplace]openMarketplace start");
        ApplicationManager.getApplication().invokeLater(() -> {
            IdeaPluginDescriptor[] plugins = PluginManager.getPlugins();
            boolean installed = Arrays.stream(plugins)
                    .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && plugin.isEnabled());
            if (installed) {
                // Hide the CodeMate Tool Window
                log.info("Close the CodeMate plugin window");
                ToolWindow codeMateToolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("huawei.codespiritToolWindow");
                if (codeMateToolWindow != null) {
                    codeMateToolWindow.hide();
                }

                // open the MCP Marketplace Tool Window
                log.info("Open the MCP plugin window");
                ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("McpMarketplace");
                if (toolWindow == null) {
                    return;
                }
                toolWindow.show();
            } else {
                log.info("The McpMarketPlace plugin has not been started.");
            }
        });
    }

    /**
     * Sends the file regex used by code generation. queryFileRegex must return a non-null string,
     * because Map.of rejects null values.
     */
    private void getStoryToCodeInitSettings() {
        String fileRegex = MateCodeRecommendService.queryFileRegex();
        Map<String, Object> config = Map.of("fileRegex", fileRegex);
        Map<String, Object> msg = Map.of("type", ChatMessagePostType.RETURN_FILE_REGEX.getType(),
                "value", config);
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    /**
     * Saves only unsaved documents whose files have a VCS change, so that the git diff read
     * afterwards matches what the editor shows. Documents without a file, with an invalid file, or
     * without a change stay unsaved.
     */
    private void saveRecentlyModifiedDocumentsByVSC(Project project) {
        FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
        Document[] unsavedDocuments = fileDocumentManager.getUnsavedDocuments();

        ChangeListManager changeListManager = ChangeListManager.getInstance(project);

        for (Document document : unsavedDocuments) {
            VirtualFile file = fileDocumentManager.getFile(document);
            if (file == null || !file.isValid()) {
                continue;
            }

            Change change = changeListManager.getChange(file);
            if (change != null) {
                fileDocumentManager.saveDocument(document);
            }
        }
    }

    /**
     * Saving happens on the EDT, and the git queries then run on a pooled thread. Five recent
     * commits are listed, and uncommitted changes are put first when their diff is not empty, so
     * total counts that entry too. For example, 5 commits plus local changes gives total 6.
     */
    private void getDefaultDisplayCommit() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Check for modifications by the VSC plug-in and save changes before obtaining a commit.
            saveRecentlyModifiedDocumentsByVSC(myProject);
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                int defaultSize = 5;
                List<CommitInfo> commitList = CommitInfoUtil.getCommitListBySize(defaultSize, myProject);
                CommitInfo unCommitChange = CommitInfoUtil.getLocalChanges(myProject);
                if (!unCommitChange.getCommitDiff().isEmpty()) {
                    commitList.add(0, unCommitChange);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", commitList);
                jsonObject.put("total", commitList.size());

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_COMMIT.getType());
                // jsonobject -> string
                chatMessage.setValue(JSON.toJSONString(jsonObject));

                ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            });
        });
    }

    private void getDefaultDisplaySymbol() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // The default symbol list is built on the EDT, and the reply reports its size as the
            // total.
            List<SymbolInfo> symbolList = SymbolsSearchUtil.getDefaultSymbolList(myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", symbolList);
            jsonObject.put("total", symbolList.size());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * Runs a paged symbol search on the EDT. The first element of the result pair is sent as the
     * total and the second as the current page.
     */
    private void searchSymbolList(String value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            Integer pageNum = detail.getInteger("pageNum");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            String searchType = detail.getString("searchType");
            Pair<Integer, List<SymbolInfo>> searchResult = SymbolsSearchUtil.getSymbolInfoByName(pageNum, pageSize, keyword, searchType, myProject);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SYMBOL_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * Navigates to the symbol's character offset in the file. A jumpLocation without an offset
     * throws when the value is unboxed, inside the EDT task.
     */
    private void jumpToSymbol(JSONObject value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = value.getString("absolutePath");
            JSONObject jumpLocation = value.getJSONObject("jumpLocation");
            int offset = jumpLocation.getInteger("offset");

            SymbolsSearchUtil.navigateToSymbol(offset, absolutePath, myProject);
        });
    }

    /**
     * lastCommitTime works as a paging cursor for the commit search. getLong is unboxed, so the
     * webview must send it.
     */
    private void searchCommit(String value) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            long lastCommitTime = detail.getLong("lastCommitTime");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            Pair<Integer, List<CommitInfo>> searchResult = CommitInfoUtil.searchCommitList(pageSize, lastCommitTime, keyword, myProject);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_COMMIT_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));

            ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     实现方法：getDefaultDisplayFiles，用于获取默认显示的文件或文件夹列表。
     输入：
     value：包含分页参数的 JSON 字符串，包括页码（pageNum）和每页大小（pageSize）。
     isDirectory：一个布尔值，表示获取的是文件还是文件夹。
     inline：一个布尔值，表示是否在内联模式下使用。

     */
    private void getDefaultDisplayFiles(String value, boolean isDirectory, boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // pageNum and pageSize are passed on as they are, and may be null when the webview
                // leaves them out.
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                Pair<Integer, List<FileSearchInfo>> openedFiles = FileContextService.getInstance(myProject)
                        .getCurrentOpenedFilesByOffset(pageNum, pageSize,
                                isDirectory ? FileSearchType.DIRECTORY : FileSearchType.FILE);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", openedFiles.getSecond());
                jsonObject.put("total", openedFiles.getFirst());

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(isDirectory ? ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS.getType()
                        : ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FILES.getType());
                chatMessage.setValue(JSON.toJSONString(jsonObject));

                String jsonMessage = JSON.toJSONString(chatMessage);
                // Inline requests are answered on the inline chat panel, others on the sidebar.
                if (inline) {
                    InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonMessage);
                } else {
                    ChatMessageManager.getInstance(myProject).sendChatMessage(jsonMessage, false, false);
                }
            } catch (Exception e) {
                // A failure is only logged, so the webview receives no reply for that request.
                log.error("Failed to get default display files. cause {}\nvalue={}", e.getMessage(), value);
            }
        });

    }

    /**
     实现方法：searchFiles，用于根据关键词搜索文件或文件夹。
     输入：
     value：包含搜索参数的 JSON 字符串，包括页码（pageNum）、每页大小（pageSize）和关键词（keyword）。
     type：FileSearchType 枚举，表示搜索类型（全部、文件、文件夹）。
     inline：一个布尔值，表示是否在内联模式下使用。
     */
    private void searchFiles(String value, FileSearchType type, boolean inline) {
        // The search runs on a pooled thread and returns its page through the callback. The search
        // type chooses the reply type, and the reply goes to the inline panel or the sidebar, as
        // in getDefaultDisplayFiles.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                String keyword = detail.getString("keyword");

                FileContextService.getInstance(myProject).searchFilesByOffset(pageNum, pageSize, type, keyword,
                        searchedFiles -> {
                            ChatMessage chatMessage = new ChatMessage();
                            switch (type) {
                                case ALL:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS.getType());
                                    break;
                                case FILE:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES.getType());
                                    break;
                                case DIRECTORY:
                                    chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FOLDERS.getType());
                                    break;
                                default:
                                    // FileSearchType has three constants in this switch. Any other
                                    // value would send a reply with no type.
                                    break;
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("list", searchedFiles.getSecond());
                            jsonObject.put("total", searchedFiles.getFirst());

                            chatMessage.setValue(JSON.toJSONString(jsonObject));

                            String stringChatMessage = JSON.toJSONString(chatMessage);

                            if (inline) {
                                InlineChatService.getInstance(myProject).getPanel().postRawMessage(stringChatMessage);
                            } else {
                                ChatMessageManager.getInstance(myProject).sendChatMessage(stringChatMessage, false, false);
                            }
                        });
            } catch (Exception e) {
                log.error("Failed to get search files. cause {}\nvalue={}", e.getMessage(), value);
            }


        });
    }

    /**
     * Replies with true when the file at the absolute path fits within the character limit, and
     * with false otherwise. The work runs on the EDT, and the reply goes to the inline panel or
     * the sidebar.
     */
    private void validateFileSize(String filePath, boolean inline) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT.getType());

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", false);
            } else {
                Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // The limit is maxContentFileSize characters of document text, not bytes. A missing
                // file or one with no document fails the check.
                chatMessage.put("value", document != null && document.getTextLength() <= getMaxContentFileSize());
            }
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(myProject).getPanel().postRawMessage(jsonMessage);
            } else {
                sendChatMessage(jsonMessage, false, false);
            }
        });
    }

    /**
     * Replies with the file's length in document characters, or -1 when the file or its document
     * cannot be found. The relative path is echoed so that the webview can match the reply.
     */
    private void getFileSize(String filePath, String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FILE_SIZE.getType());
            chatMessage.put("path", filePath);

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                chatMessage.put("value", document == null ? -1 : document.getTextLength());
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * A folder's size is the length of its file tree list written as JSON text, not a byte count.
     * For example, a tree of ["a.java","b.java"] gives 19. When the folder cannot be found, -1 is
     * sent.
     */
    private void getFolderSize(String filePath, String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FOLDER_SIZE.getType());
            chatMessage.put("path", filePath);

            VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
                chatMessage.put("value", JSON.toJSONString(fileTree).length());
            }

            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private void openRefFile(JSONObject jsonObjectMessage) {
        String filePath = jsonObjectMessage.getString("absolutePath");
        // startLine counts from 1, so 12 opens line index 11. A missing startLine gives -1, and
        // then the file opens without focus and without moving the caret.
        int line = jsonObjectMessage.getIntValue("startLine") - 1;
        VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, myProject);
        if (virtualFile == null) {
            log.error("The referenced file to be opened is null.");
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            if (line < 0) {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            } else {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor = new OpenFileDescriptor(myProject, virtualFile, line, 0);
                descriptor.navigate(true);
            }
        });
    }

    /**
     * The value is a JSON array of file URLs from a drag and drop. An empty or null array is only
     * logged. Otherwise one result per entry is returned, in the same order, from the EDT.
     */
    private void validateDroppedFileList(String messageValue) {
        JSONArray filePathArray = JSONArray.parseArray(messageValue);
        if (ObjectUtils.isEmpty(filePathArray)) {
            log.info("No file found. messageValue = {}", messageValue);
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            JSONArray value = new JSONArray();
            filePathArray.forEach(filePath -> {
                JSONObject jsonObject = validateDroppedFile((String) filePath);
                value.add(jsonObject);
            });

            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_DROPPED_FILE.getType());
            chatMessage.put("value", JSON.toJSONString(value));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * Checks one dropped URL. The result has status, path (relative to the project) and isFolder,
     * and accepted entries also carry absolutePath and fileLength. A URL that cannot be parsed or
     * found is rejected with its path unchanged, and pictures are rejected.
     */
    private JSONObject validateDroppedFile(String filePath) {
        JSONObject value = new JSONObject();

        VirtualFile virtualFile = null;
        try {
            virtualFile = VfsUtil.findFileByURL(new URL(filePath));
        } catch (MalformedURLException e) {
            log.warn("Failed to parse {}, for {}", filePath, e.getMessage());
        }
        if (virtualFile == null) {
            value.put("status", false);
            value.put("path", filePath);
            return value;
        }

        // 获取相对于本工程的路径
        String relativePath = FileUtil.getRelativeFilePath(virtualFile, myProject);
        value.put("path", relativePath);

        // 图片则跳过
        if (FileUtil.isSupportPictureType(virtualFile)) {
            value.put("status", false);
            value.put("isFolder", false);
            return value;
        }

        // 文件夹
        if (virtualFile.isDirectory()) {
            value.put("isFolder", true);
            // 文件夹不支持拖拽工程名
            if (StringUtils.isBlank(relativePath)) {
                value.put("status", false);
                value.put("path", myProject.getName());
                return value;
            }

            value.put("status", true);
            value.put("absolutePath", virtualFile.getUrl());
            List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
            // A folder's fileLength is measured like getFolderSize: the length of its file tree as
            // JSON text.
            value.put("fileLength", JSON.toJSONString(fileTree).length());
            return value;
        } else {
            value.put("isFolder", false);
            VirtualFile finalVirtualFile = virtualFile;
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(finalVirtualFile));
            if (document == null) {
                log.info("Failed to get the document of VirtualFile, path={}", filePath);
                value.put("status", false);
                return value;
            } else {
                value.put("status", true);
                value.put("absolutePath", virtualFile.getUrl());
                // A file's fileLength is its document length in characters.
                value.put("fileLength", document.getTextLength());
                return value;
            }
        }
    }

    /**
     * <p>更新前端输入框最大字数</p>
     */
    public void updateInputMaxLength() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_INPUT_MAX_LENGTH.getType());
        chatMessage.setValue(JSON.toJSONString(PluginConfigService.getMaxInputLengthToWebview()));
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * While an inline chat answer is being generated, a sidebar question is refused: an error
     * RESPONSE_DONE echoing reAnswerData is sent and a notification is shown. Otherwise the
     * context length check is left to ChatMessageUtil.
     */
    private void validateText(Project project, JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        String reAnswerData = jsonObjectMessage.getString("reAnswerData");
        if (InlineChatService.getInstance(project).isInlineChatGenerating()) {
            ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
            respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            // 返回状态为报错
            respDoneMessage.setStatus("error");
            respDoneMessage.setReAnswerData(reAnswerData);
            sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
            // 显示通知
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("chat.wait.inline.chat.end"), null);
            return;
        }
        // 校验上下文内容长度是否超过限制
        ChatMessageUtil.validateContextLength(project, value, reAnswerData);
    }

    /**
     * 前端跳转文件
     */
    private void jumpFile(String messageValue, JSONObject jsonObjectMessage) {
        // The value is appended to the project base path after trimming, so it must start with a
        // separator, as in "/src/A.java". lineNumber counts from 1. A file that does not exist
        // opens nothing.
        String filePath = myProject.getBasePath() + messageValue.trim();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        String lineNumber = jsonObjectMessage.getString("lineNumber");
        if (virtualFile != null) {
            // 打开文件并定位到对应行
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor =
                        new OpenFileDescriptor(myProject, virtualFile, Integer.valueOf(lineNumber) - 1, 0);
                descriptor.navigate(true);
            });
        }
    }

    /**
     * Applies model limits from the webview. input_length and truncate_length are read with
     * getInteger and unboxed, so both must be present. For example, input_length 0 resets the file
     * limit to 20000, and truncate_length 0 gives 16000 for the default agent.
     */
    private void updateModelInfo(String messageValue) {
        JSONObject value = JSONObject.parseObject(messageValue);
        int inputLength = value.getInteger("input_length");
        int truncateLength = value.getInteger("truncate_length");
        String modelId = value.getString("model_id");
        if (inputLength > 0) {
            setMaxContentFileSize(inputLength);
        } else {
            setMaxContentFileSize(20000);
        }
        // 仅默认智能体支持模型选择，其他智能体使用默认模型和截断上限16000
        if (AgentUtil.isDefaultAgent(currentAgentId)) {
            // 更新截断字符上限
            setMaxTruncateLength(truncateLength > 0 ? truncateLength : 16000);
            // 更新选择模型
            setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
        } else {
            setMaxTruncateLength(16000);
            setCurrentSelectModelId("");
        }
    }

    /**
     * Starts the login check only when the value is blank. A non-blank value returns at once.
     */
    private void checkLogin(String messageValue) {
        if (StringUtils.isNotBlank(messageValue)) {
            return;
        }
        LoginService.getInstance().checkLogin(this.myProject);
    }

    /**
     * 处理接收问答接口返回的SSE流数据
     *
     * @param reader       BufferedReader 读流
     * @param text         String 用户输入的内容
     * @param agentId      智能体
     * @param body         QuestionBodyData 问答参数
     * @param inline       inline Chat
     * @param startTime    startTime
     * @param manager      ChatMessageManager
     * @param parameters   ChatInStreamParameters 问答需要的参数
     * @throws IOException IO异常
     */
    public void startInStream(@NotNull BufferedReader reader, @NotNull String text, String agentId, QuestionBodyData body,
                              boolean inline, long startTime, ChatMessageManager manager,
                              ChatInStreamParameters parameters)
            throws IOException {
        String line = "";
        // Worked out once, from the webview message of this question, before any line is read.
        boolean isCaseCardTrigger = isCaseCardTrigger();

        log.info("startInStream");
        while ((line = reader.readLine()) != null) {
            log.debug("line=" + line);
            // 当前问答已经被停止
            if (isDone()) {
                return;
            }

            // Lines starting with ":heartbeat" only keep the connection open and carry no data.
            if (StringUtils.isNotBlank(line) && line.startsWith(":heartbeat")) {
                continue;
            }

            // Reassembles events split over several lines. A line accepted as an SSE data line
            // loses its data: prefix. Any other non-JSON line is appended to incompleteLine until
            // the joined text parses. For example, a buffer holding {"text":"ab followed by the
            // line c"} gives {"text":"abc"}, which is processed, and the buffer is emptied.
            if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                if (FastJsonUtil.isValidSseMessageFormat(line)) {
                    line = line.replaceFirst("^data:", "");
                } else {
                    line = parameters.incompleteLine + line;
                    if (line.startsWith("data:")) {
                        line = line.substring(5);
                    }

                    parameters.incompleteLine = line;
                    if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                        continue;
                    }

                    parameters.incompleteLine = "";
                }
            }


            if (line.length() <= MIN_ANSWER_LENGTH) {
                continue;
            }

            // Anything before the first brace is dropped, and a line without a brace is skipped.
            int startIndex = line.indexOf('{');
            if (startIndex == -1) {
                continue;
            }
            String jsonQuestion = line.substring(startIndex);
            ChatStreamResponse response = JSON.parseObject(jsonQuestion, ChatStreamResponse.class);
            String questionType = response.getType();

            // 非answer且非结束标记的消息交给推理结果处理器
            if (parameters.inferResultProcessor != null && !AgentStreamType.ANSWER.getType().equals(questionType)
                    && !"[DONE]".equals(response.getText())) {
                parameters.inferResultProcessor.process(response);
            }
            FeedBackService.getInstance(myProject).setResponseLastMsg(response);

            // thinking消息转为answer消息
            UTPostProcessUtil.convertThinking2Answer(response, body);

            String questionText = response.getText();

            String questionWarnText = response.getWarnText();

            JSONObject customExtraInfo = response.getCustomExtraInfo();

            String errorCode = response.getErrorCode();

            String errorMsg = response.getErrorMsg();

            // On an error code this notifies the user and sets isErrorSend. From then on, text
            // events are no longer rendered, and the next event without text or with "[DONE]"
            // takes the ending path.
            handleErrorCode(manager, parameters, text, errorCode, errorMsg, body);

            AgentService.getInstance(myProject).parseOutput(agentId, response, questionText);

            // Typed events (answer header, stage, codebase) are handled here. Events whose type is
            // not an AgentStreamType carry the answer text or the end of the stream.
            if (ObjectUtils.isNotEmpty(AgentStreamType.fromType(questionType))) {

                if (AgentStreamType.ANSWER.getType().equals(questionType)) {

                    // The answer header carries the ids and references that later text events are
                    // sent with. answerId is also stored on the manager so that inline votes can
                    // use it.
                    parameters.answerId = response.getId();
                    parameters.responseMessageId = response.getResponseMessageId();
                    parameters.promptId = response.getPromptId();
                    parameters.modelId = response.getModel();
                    parameters.prompt = response.getPrompt();
                    parameters.ragReferences = response.getRagReferences();
                    parameters.relatedQuestionAnswer = response.getRelatedQuestionAnswer();

                    manager.setAnswerId(parameters.answerId);
                    ChatMessage chatMessage = new ChatMessage();
                    // 返回模型降级信息
                    chatMessage.setModelAutoSwitched(response.isModelAutoSwitched());
                    chatMessage.setModelName(response.getModelName());
                    chatMessage.setAgentId(agentId);
                    chatMessage.setModelId(body.getModelId());
                    chatMessage.setResponseMessageId(response.getResponseMessageId());
                    if (inline) {
                        chatMessage.setType(ChatMessagePostType.RETURN_MODEL_DEGRADATION_INFO.getType());
                        InlineChatService.getInstance(myProject).getPanel().postRawMessage(JSON.toJSONString(chatMessage));
                    } else {
                        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        chatMessage.setTotalTokens(response.getTotalTokens());
                        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                    }

                    DottingUtil.updateRequestDottingInfo(parameters.requestDottingInfo, response);
                    FeedBackService.getInstance(myProject).setResponseFirstMsg(response.getId(), response);

                    log.info("Get response from ChatAgent: {}",
                            LogConfigUtil.getPrettyStrFromStr(line));
                } else if (AgentStreamType.STAGE.getType().equals(questionType) && parameters.firstTokenTime == 0L) {
                    // 首个token之前收到的实时阶段
                    log.debug("Get stage from ChatAgent: {}",
                            LogConfigUtil.getPrettyStrFromStr(line));
                    if (PostProcessUtil.shouldRenderStage(parameters.chatStreamProcessType) && !inline) {
                        parameters.latestStages = response.getStages();
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        chatMessage.setTotalTokens(response.getTotalTokens());
                        chatMessage.setStages(response.getStages());
                        chatMessage.setModuleInfo(getModuleInfo());
                        chatMessage.setQuestion(getValue());
                        chatMessage.setAgentId(agentId);
                        chatMessage.setModelId(body.getModelId());
                        chatMessage.setResponseMessageId(response.getResponseMessageId());
                        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                    }

                    DottingService.getInstance(myProject).setRequestInfo(parameters.requestDottingInfo, inline);
                } else if (AgentStreamType.CODEBASE.getType().equals(questionType)) {
                    // A codebase event shows the first codebase stage and stores the response as
                    // the last one.
                    prepareCodebaseSecondMessage(parameters, response, text, questionText, agentId, body.getModelId(), inline);
                }
            } else {
                // A text event is rendered only when it has text, is not the end marker and no
                // error has been sent.
                if (questionText != null && !"[DONE]".equals(questionText) && !parameters.isErrorSend) {
                    parameters.lastResponse = response;

                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                    chatMessage.setValue(questionText);
                    chatMessage.setTotalTokens(response.getTotalTokens());
                    chatMessage.setAnswerId(parameters.answerId);
                    chatMessage.setResponseMessageId(parameters.responseMessageId);
                    chatMessage.setChatId(manager.getMyChatId());
                    chatMessage.setAgentId(agentId);
                    chatMessage.setModelId(body.getModelId());
                    chatMessage.setCustomExtraInfo(customExtraInfo);
                    chatMessage.setQuestion(text);
                    String taskId = body.getTask();
                    // The body's task must be set, because equals is called on it. Summarize
                    // answers hide the answer buttons.
                    if (taskId.equals(MenuTaskEnum.SUMMARIZE.getType())) {
                        chatMessage.setHideAnswerBtn(true);
                    }
                    chatMessage.setMenuTask(taskId);
                    chatMessage.setTaskParameters(body.getTaskParameters());
                    chatMessage.setAttempt(body.getAttempt());
                    chatMessage.setCompressMessage(response.getCompressMessage());
                    // 本条消息无ragReferences时沿用已记录的引用
                    JSONArray ragReferences = response.getRagReferences();
                    if (ragReferences != null && !ragReferences.isEmpty()) {
                        chatMessage.setRagReferences(ragReferences);
                        parameters.ragReferences = ragReferences;
                    } else {
                        chatMessage.setRagReferences(parameters.ragReferences);
                    }

                    handlePutCardDot(parameters, text);

                    chatMessage.setModuleInfo(getModuleInfo());
                    chatMessage.setQuestion(getValue());
                    chatMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask())
                            && CollectionUtils.isNotEmpty(body.getAssertList()));
                    if (!isCaseCardTrigger && previewTextDetail != null) {
                        chatMessage.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
                    }

                    // The agent may take the event for itself. In that case the event is neither
                    // rendered nor dotted here.
                    boolean isAgentContinue = AgentService.getInstance(myProject).parseOutputText(chatMessage, agentId,
                            inline, parameters, body, response);

                    if (isAgentContinue) {
                        continue;
                    }

                    // Kept as the message that sendDoneMessage later sends as the final answer.
                    parameters.lastestChatMessage = chatMessage;
                    // Sidebar text is posted as an answer message, so sendChatMessage drops it
                    // once the answer is done. Inline text is shown as it streams only for a quick
                    // question.
                    if (PostProcessUtil.shouldRenderStream(parameters.chatStreamProcessType) && !inline) {
                        manager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
                    } else if (inline) {
                        // 快速提问时流式渲染到内联窗口
                        if (InlineChatQuestionType.QuickQuestion.getType().equals(
                                InlineChatService.getInstance(myProject).getQuestionType())) {
                            InlineChatService.getInstance(myProject).getPanel().postRawMessage(JSON.toJSONString(chatMessage));
                        }
                    }
                    parameters.lastestAddResponseTime = System.currentTimeMillis();
                    parameters.lastestChatMessage.setValue(questionText);
                    // The time of the first token is recorded once per stream. For UT
                    // post-processing, the UT generating stage is also added at that moment.
                    if (parameters.firstTokenTime == 0L) {
                        parameters.firstTokenTime = System.currentTimeMillis();
                        log.info("Chat firstTokenTime is:{}", parameters.firstTokenTime);

                        if (ChatStreamProcessType.UT_POST_PROCESS == parameters.chatStreamProcessType) {
                            parameters.latestStages =
                                    manager.updateStage(parameters.latestStages, MenuTaskEnum.UT, GenerateStatusEnum.UT_GENERATING);
                        }

                    }

                    // The request is dotted with status CANCEL while text streams, so a stopped
                    // answer is reported as cancelled. sendDoneMessage later changes the status to
                    // SUCCESS.
                    DottingUtil.updateRequestDottingInfo(parameters.requestDottingInfo, response.getCompletionTokens(), questionText, RequestStatusType.CANCEL);
                    DottingService.getInstance(myProject).setRequestInfo(parameters.requestDottingInfo, inline);

                } else {
                    // An event without text that is neither the end marker nor after an error is
                    // an unknown message. The answer is ended with an error, the listeners are
                    // told, and reading stops.
                    if (!"[DONE]".equals(questionText) && !parameters.isErrorSend) {
                        doneTheMessage();
                        parameters.isBreak = true;
                        log.error("In stream read error: {}, unknown message: {}", text, LogConfigUtil.getPrettyStrFromStr(line));
                        StreamAnswerListener listener = myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION);
                        listener.afterQuestion(this.questionResult);
                        break;
                    }

                    if (!StringUtil.isEmptyOrSpaces(parameters.answerId)) {
                        DottingService.getInstance(myProject).setIsKiaRepoList(parameters.answerId,
                                parameters.body.isConfidential());
                    }

                    handleRelatedQuestion(body, response, parameters, text);

                    parameters.requestDottingInfo.setRespEndTime(System.currentTimeMillis());

                    FeedBackService.getInstance(myProject).setResponseLastMsg(parameters.lastResponse);
                    log.info("Chat respEndTime is:{}", parameters.requestDottingInfo.getRespEndTime());
                    log.info("Chat last info is: {}", JSON.toJSONString(parameters.lastResponse, true));
                    // Post-processing runs only when the final event carries the success code. A
                    // final event with no code takes the error branch and is logged.
                    if (!ErrorCode.SUCCESS.getCode().equals(errorCode)) {
                        FeedBackService.getInstance(myProject).addError(
                                String.format("Chat response error: %s", line));
                        log.error("Chat response error: {}", line);
                    } else {
                        log.info("[Chat] Post process for {}", body.getTask());
                        manager.setTaskType(body.getTask());
                        // Once post-processing is finished, the warning is appended after a blank
                        // line and the done message is sent. For example, "X" with warning "W"
                        // becomes "X\n \nW".
                        PostProcessUtil.postProcess(myProject, manager, parameters, chatInStreamParameters -> {
                            // 后处理完成后追加警告提示
                            if (StringUtils.isNotEmpty(questionWarnText)) {
                                String originValue = parameters.lastestChatMessage.getValue();
                                parameters.lastestChatMessage.setValue(
                                        originValue + "\n \n" + questionWarnText);
                            }
                            sendDoneMessage(body.getTask(), manager, chatInStreamParameters, inline, agentId);
                        });
                    }
                    parameters.isBreak = true;
                    StreamAnswerListener listener = myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION);
                    listener.afterQuestion(this.questionResult);

                    String lastText = parameters.lastResponse == null ? "" : parameters.lastResponse.getText();
                    AgentService.getInstance(myProject).done(agentId, lastText);

                    // Marks this trace as answered in the request cache before the loop ends.
                    ChatHttpRequestCache.addResponseId(parameters.traceId);
                    break;
                }
            }

        }

        // Runs after the loop ends, whether through an end event or the end of the stream, so the
        // list_files tool can preview its last output.
        handleToolCallPreviews(parameters);

        log.info("respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
                parameters.requestDottingInfo.getRespStartTime(),
                parameters.requestDottingInfo.getFirstTokenTime(),
                parameters.requestDottingInfo.getRespEndTime());
    }

    /**
     * Copies the clicked card's name from the question's text parts into the request dotting info.
     * Blank names are not copied.
     */
    private void handlePutCardDot(ChatInStreamParameters parameters, String text) {
        Map<String, String> dotStrMap = getDotStr(text);
        // 记录点击卡片的名字
        if (StringUtils.isNotBlank(dotStrMap.get("putCardName"))) {
            parameters.requestDottingInfo.setPutCardName(dotStrMap.get("putCardName"));
        }
    }

    /**
     * 猜你问：记录相关问题及埋点信息
     */
    private void handleRelatedQuestion(QuestionBodyData body, ChatStreamResponse response,
                                       ChatInStreamParameters parameters, String text) {
        Map<String, String> dotStrMap = getDotStr(text);
        if (BooleanUtils.isTrue((Boolean) body.getTaskParameters().get("related_question"))) {
            List<String> relatedQuestionAnswer = response.getRelatedQuestionAnswer();
            parameters.relatedQuestionAnswer = relatedQuestionAnswer;
            if (parameters.lastestChatMessage != null) {
                parameters.lastestChatMessage.setRelatedQuestionAnswer(relatedQuestionAnswer);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("questionList", relatedQuestionAnswer);
            jsonObject.put("acceptQuestion", dotStrMap.getOrDefault("acceptionQuestion", ""));
            parameters.requestDottingInfo.setRelatedQuestion(jsonObject);
        }
    }

    /**
     * 生成对应的埋点内容
     *
     * @param message 埋点信息
     * @return map
     */
    private Map<String, String> getDotStr(String message) {
        // Returns an empty map when the message is blank, is not a JSON array, or is an empty
        // array. Elements that are not JSON objects are skipped, and only elements of type text
        // contribute; a later element overwrites an earlier value for the same key.
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isBlank(message)) {
            return params;
        }
        JSONArray array;
        try {
            array = JSONArray.parseArray(message);
        } catch (JSONException e) {
            return params;
        }
        if (array == null || array.isEmpty()) {
            return params;
        }
        for (Object object : array) {
            if (!(object instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject) object;
            // A missing type becomes "", so such an element is skipped like any non-text element.
            String type = jsonObject.get("type") == null ? "" : jsonObject.get("type").toString();
            if (!type.equalsIgnoreCase("text")) {
                continue;
            }
            if (jsonObject.get("acceptionQuestion") != null) {
                params.put("acceptionQuestion", jsonObject.get("acceptionQuestion").toString());
            }
            if (jsonObject.get("putCardName") != null) {
                params.put("putCardName", jsonObject.get("putCardName").toString());
            }
        }
        return params;
    }

    /**
     * Only function_call outputs of the last response are checked, and only the list_files tool
     * has a preview. A missing last response or output does nothing.
     */
    private void handleToolCallPreviews(ChatInStreamParameters parameters) {
        if (parameters.lastResponse == null || parameters.lastResponse.getOutput() == null) {
            return;
        }

        List<ModelOutPut> outputs = parameters.lastResponse.getOutput();
        outputs.forEach(output -> {
            String type = output.getType();
            String name = output.getName();
            if (!"function_call".equalsIgnoreCase(type)) {
                return;
            }

            // list_files 工具需要实时预览
            if (ToolsType.LIST_FILES.getToolName().equals(name)) {
                JSONObject info = new JSONObject();
                ListsFileTool.getInstance(myProject).preview(output, info, myProject, currentAgentId);
            }
        });
    }

    /**
     * 切换inlineChat问题类型时中止未完成的生成并重置选中文本
     *
     * @param value 类型值
     */
    private void inlineChatTypeChange(String value) {
        // The change runs on the EDT. A running inline answer is aborted first, and the selection
        // is then reset to the text it had when inline chat opened.
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatService.getInstance(myProject).setQuestionType(value);
            if (!isDone()) {
                abortGeneration(true);
            }
            InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
            inlineChatService.resetSelectedText(inlineChatService.getInitialText().getCompleteText(), myProject);
        });
    }

    /**
     * Records the request id on the inline service. A quick question shows the final message in
     * the panel. Other question types treat the final text as code to insert into the editor.
     */
    private void sendInlineChatDoneMessage(ChatInStreamParameters parameters) {
        InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
        inlineChatService.setRequestId(parameters.requestDottingInfo.getRequestId());
        if (InlineChatQuestionType.QuickQuestion.getType().equals(inlineChatService.getQuestionType())) {
            inlineChatService.getPanel().postRawMessage(JSON.toJSONString(parameters.lastestChatMessage));
            inlineChatService.getPanel().showResults();
        } else {
            handleInlineChatResponse(parameters.lastestChatMessage.getValue(), myProject);
        }
    }

    /**
     * Ends a successful answer. First the final message is sent: to the inline panel, to the DT
     * agent, to the code agent, or else to the sidebar as an answer message. Then the agent gets
     * the chance to send its own done message. Without that, a completed RESPONSE_DONE is sent.
     * Finally the request is dotted as SUCCESS.
     */
    private void sendDoneMessage(@NotNull String menuTask, ChatMessageManager chatMessageManager,
        ChatInStreamParameters parameters, boolean inline, String currentAgentId) {
        if (inline) {
            sendInlineChatDoneMessage(parameters);
        } else if (AgentUtil.isDTAgent(currentAgentId)) {
            DTAgentService.dtAgentSendChatMsg(myProject, chatMessageManager, parameters);
        } else if (AgentUtil.isCodeAgent(currentAgentId)) {
            CodeAgentService.codeAgentSendChatMsg(myProject, chatMessageManager, parameters);
        } else {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
        }
        boolean agentDone =
            AgentService.getInstance(myProject).sendDoneMessage(menuTask, chatMessageManager, parameters, inline);
        if (!agentDone) {
            chatMessageManager.doneTheMessage(parameters.answerId, menuTask, true,
                ChatMessagePostType.RESPONSE_DONE.getType(), inline);
        }
        parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        ChatMessageService.getInstance()
            .dotChatRequest(myProject, parameters.requestDottingInfo, PostProcessUtil.shouldDotRender(parameters.chatStreamProcessType), inline);
    }

    /**
     * 处理调用接口的时候返回的错误响应
     *
     * @param chatMessageManager chatMessageManager
     * @param errorCode          错误码
     * @param errorMsg           错误信息
     * @param subTitle           通知栏子标题
     */
    public void handleErrorCode(ChatMessageManager chatMessageManager, ChatInStreamParameters parameters,
                                String subTitle, String errorCode, String errorMsg, QuestionBodyData questionBodyData) {
        // 如果无错误码则走正常流程
        if (StringUtils.isBlank(errorCode) || ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            return;
        }

        if (ErrorCode.isSensitive(errorCode)) {
            // 如果是敏感词错误码则展示敏感词告警信息
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, errorMsg, subTitle, false, questionBodyData);
        } else if (ErrorCode.TIMEOUT.getCode().equals(errorCode)) {
            // 当前用户的提问次数已达到对应规格的限制
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, ChatI18nBundle.message("request.limit"),
                subTitle, false, questionBodyData);

            // Only the timeout case dots the request as TIMEOUT.
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(errorCode)) {
            // An invalid token leads to a re-login prompt and is not dotted.
            showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), questionBodyData.getTask());
        } else {
            // 非以上异常则展示接口错误信息
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, errorMsg, subTitle, false, questionBodyData);
        }
        // Set for every non-blank code other than success, so startInStream stops rendering text
        // after the first error.
        parameters.isErrorSend = true;
    }

    /**
     * Inline chat gets a re-login notification and ends its inline answer. Any other task gets a
     * re-login answer in the sidebar.
     */
    public void showReLoginAnswer(String errorMsg, String menuTask) {
        boolean isInlineChat = MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask);
        if (isInlineChat) {
            showReLoginNotification();
            doneTheMessage(true, menuTask);
            return;
        }
        showReLoginAnswer(errorMsg);
    }

    /**
     * token过期时在侧边栏展示重新登录的回答
     */
    public void showReLoginAnswer(String errorMsg) {
        ChatMessage message = new ChatMessage();
        message.setType(ChatMessagePostType.SHOW_RE_LOGIN_ANSWER.getType());
        message.setValue(errorMsg);

        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
        // Ends the sidebar answer, which also closes the chat SSE client and sends an error
        // RESPONSE_DONE.
        doneTheMessage();
    }

    /**
     * The notification carries an action that starts login again.
     */
    public void showReLoginNotification() {
        NotificationAction action = LoginStatusChangedHandler.getNotificationAction(myProject,
            I18nBundle.message("relogin.title"));
        LoginService.getInstance().showLoginTip(myProject,
            I18nBundle.message("login.chat.expire.tip.info"), action);
    }

    /**
     * 发送初始化配置信息
     */
    public void sendInitConfigInfo(@NotNull Project project) {
        InitConfigData initConfigData = new InitConfigData();
        initConfigData.setLocale(I18nUtil.getLocaleLanguage());
        initConfigData.setPluginVersion(PluginInfoUtils.getPluginVersion());
        initConfigData.setEnv(AICodeConfig.get("environment"));
        initConfigData.setVersionType(VersionUtil.getReleaseType());
        initConfigData.setColorTheme(UiUtils.getThemeColor());
        initConfigData.setInnerAdvisorUrl(AICodeConfig.get("inner.advisor.url"));
        initConfigData.setPublicAdvisorUrl(AICodeConfig.get("public.advisor.url"));
        initConfigData.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        initConfigData.setNeedKeepContext(CodeElfPersistentState.getInstance().keepContext);
        initConfigData.setCodebaseWebUrl(TsBotServiceUtil.getCodebaseWebUrl());
        initConfigData.setCodebaseGuideUrl("https://docs.example/guide/codebase");

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SEND_INIT_CONFIG_INFO.getType());
        chatMessage.setValue(JSON.toJSONString(initConfigData));
        // Sent through the project's manager, and followed by the environment message.
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);

        // 发送当前环境信息
        ChatMessageService.getInstance().sendEnvMessage(project);
    }

    /**
     * 获取插件配置变更信息
     *
     * @return 插件配置变更信息
     */
    public PluginConfigChange getPluginConfigChange() {
        PluginConfigChange pluginConfigChange = new PluginConfigChange();
        pluginConfigChange.setNeedKeepContext(CodeElfPersistentState.getInstance().keepContext);
        pluginConfigChange.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);

        return pluginConfigChange;
    }

    /**
     * 向侧边栏发送主题变更消息
     */
    public void sendThemeChangedMessage() {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessagePostType.THEME_CHANGE.getType());
        message.put("value", UiUtils.getThemeColor());

        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
    }

    /**
     * Shows a single-file chooser and returns the chosen path and name. A cancelled chooser
     * returns empty strings. answerId is echoed so that the webview can match the answer that
     * asked.
     */
    private void getSelectFilePath(Project myProject, String answerId) {
        String path = "";
        String selectFileName = "";
        FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor();
        fileChooserDescriptor.setTitle("Select a file");
        fileChooserDescriptor.setDescription("Choose a file to open or save");
        fileChooserDescriptor.setShowFileSystemRoots(true);
        VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, myProject, null);
        if (file != null) {
            path = file.getPath();
            selectFileName = file.getName();
        }
        JSONObject val = new JSONObject();
        val.put("filePath", path);
        val.put("fileName", selectFileName);
        val.put("answerId", answerId);
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.SEND_SELECT_FILEPATH.getType());
        message.put("value", val);
        sendChatMessage(JSON.toJSONString(message), false, false);
    }

    /**
     * Opens the url in a browser inside the editor. A write command reuses or creates an .html
     * file named after the title with "/" removed (for example "a/b" gives "ab.html") in the
     * project's temp folder, or in a fixed child folder of .idea when the temp folder does not
     * exist. The file is reopened and the browser is attached to the editor, with its width kept
     * equal to the visible area.
     */
    private void openWebPageOnEditor(String val) {
        Map<String, Object> content = JSONObject.parseObject(val, Map.class);
        String url = (String)content.get("url");
        String title = (String)content.get("title");
        final JBCefBrowser browser = JBCefBrowser.createBuilder()
            .setOffScreenRendering(false).setClient(JBCefApp.getInstance().createClient()).setUrl(url).createBrowser();
        WriteCommandAction.runWriteCommandAction(null, () -> {
            VirtualFile parent = null;
            LocalFileSystem lfs = LocalFileSystem.getInstance();
            parent = lfs.findFileByPath(myProject.getBasePath() + ProjectStateListener.TEMP_PATH);

            VirtualFile tempFile = null;
            try {
                if (parent == null) {
                    parent = lfs.findFileByPath(myProject.getBasePath() + "/.idea");
                    parent = parent.createChildDirectory(myProject, "codemate");
                }
                VirtualFile existing = parent.findChild(title.replace("/", "") + ".html");
                tempFile = existing != null ? existing
                        : parent.createChildData(myProject, title.replace("/", "") + ".html");
            } catch (IOException e) {
                log.error("createChildData error: {}", e.getMessage());
            }
            if (tempFile == null) {
                log.error("createChildData error: tempFile is null");
                return;
            }
            // The file is closed and opened again so that the editor gets a new component to
            // attach this browser to.
            FileEditorManager.getInstance(myProject).closeFile(tempFile);
            FileEditorManager.getInstance(myProject).openTextEditor(new OpenFileDescriptor(myProject, tempFile), false);
            Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
            editor.getContentComponent().getParent().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    UIUtil.invokeLaterIfNeeded(() -> {
                        int width = editor.getScrollingModel().getVisibleArea().width;
                        browser.getComponent()
                            .setPreferredSize(new Dimension(width, browser.getComponent().getPreferredSize().height));
                        browser.getComponent().updateUI();
                    });
                }
            });
            editor.getContentComponent().getParent().add(browser.getComponent());
        });
    }

    /**
     * 在某些模式下需要修改当前的chatId
     *
     * @param menuTask 菜单任务类型
     * @param agentId  智能体id
     * @return 是否需要刷新chatId
     */
    public boolean shouldRefreshChatId(String menuTask, String agentId) {
        // Chat and summarize questions keep the current session. Any other task starts a new chat
        // id unless AgentUtil.notRefreshChatId exempts the agent.
        return !MenuTaskEnum.CHAT.getType().equals(menuTask)
            && !MenuTaskEnum.SUMMARIZE.getType().equals(menuTask)
            && !AgentUtil.notRefreshChatId(myProject, agentId);
    }

    /**
     * Builds the request body from the value map and the webview message. It picks between a
     * single question string and a messages array, carries the attempt, agent, model and
     * confidential flag, and lets extensions and the agent adjust the body at the end.
     */
    private QuestionBodyData getChatBody(String chatId, Map<String, Object> parameters,
        Map<String, Object> extraParams, String menuTask, String query, boolean hasGlobalContext) {
        Object attemptObj = parameters.get("attempt");
        // A missing or non-Integer attempt becomes 1.
        int attempt = attemptObj instanceof Integer ? (int)attemptObj : 1;

        // 保存 body
        QuestionBodyData questionBodyData = QuestionBodyData.builder()
            .chatId(chatId)
            .parentMessageId(parameters.get("parentMessageId") == null ? null: parameters.get("parentMessageId").toString())
            .client("IDE").task(menuTask).attempt(attempt)
            .userId(LoginService.getInstance().getId()).triggerMode("editorChat")
            .confidential((Boolean)parameters.get("is_confidential"))
            .taskParameters(extraParams)
            .build();

        // 前端未传递agentId时沿用之前的值，工作区智能体不设置agentId
        String currentAgentId = Objects.toString(parameters.get("agentId"), "");
        // With no agentId in the map, whatever myAgentId holds is used. getAnswer clears it after
        // sending, so the value lasts for this one request.
        myAgentId = currentAgentId.isEmpty() ? myAgentId : currentAgentId;
        if (!AgentType.WORKSPACE.getType().equals(myAgentId)) {
            questionBodyData.setAgentId(myAgentId);
        }

        // 保存 body：模型id
        Object modelIdObj = parameters.get("modelId");
        // The model is set only from a non-empty string. Otherwise the body keeps no model id.
        if (modelIdObj instanceof String && ObjectUtils.isNotEmpty(modelIdObj)) {
            questionBodyData.setModelId((String)modelIdObj);
        }

        // 保存kia密态相关参数
        setConfidential(extraParams, questionBodyData);

        // 保存body：消息数组
        if (jsonObjectFromWebview != null) {
            try {
                // A plain string value becomes one text message. An array value is turned into
                // context messages. When no message comes out and there is no global context, the
                // query is sent as a plain question. When no message comes out but global context
                // exists, neither field is set.
                if (jsonObjectFromWebview.get("value") instanceof String) {
                    JSONArray array = new JSONArray();
                    JSONObject text = new JSONObject();
                    text.put("type", "text");
                    text.put("content", jsonObjectFromWebview.get("value").toString());
                    array.add(text);
                    questionBodyData.setMessages(array);
                } else {
                    JSONArray value = jsonObjectFromWebview.getJSONArray("value");
                    JSONArray contents = ChatMessageUtil.getContexts(
                        myProject, value, false, currentAgentId).getSecond();
                    if (contents.isEmpty() && !hasGlobalContext) {
                        questionBodyData.setQuestion(query);
                    } else if (!contents.isEmpty()) {
                        questionBodyData.setMessages(contents);
                    }
                }
            } catch (Exception e) {
                // When building the messages fails, the query is sent as a plain question, unless
                // global context is present.
                if (!hasGlobalContext) {
                    questionBodyData.setQuestion(query);
                }
            }
        }
        // 设置扩展参数
        ChatMessageUtil.setExtensionParams(questionBodyData, parameters, myProject);
        // The agent adjusts the body last, so it sees every field set above.
        AgentService.getInstance(myProject).setRequestBody(questionBodyData, query, myAgentId);

        return questionBodyData;
    }

    /**
     * 设置kia仓库类型密态传输参数
     *
     * @param extraParams      任务参数
     * @param questionBodyData 请求体
     */
    private void setConfidential(Map<String, Object> extraParams, QuestionBodyData questionBodyData) {
        boolean kiaRepoCheck = false;
        // 校验密态传输结果
        if (!ObjectUtils.isEmpty(extraParams.get("contexts"))) {
            JSONArray jsonArray = (JSONArray)JSONArray.toJSON(extraParams.get("contexts"));
            for (Object o : jsonArray) {
                JSONObject json = (JSONObject)JSONObject.toJSON(o);
                if (ObjectUtils.isEmpty(json.get("path")) && ObjectUtils.isEmpty(json.get("symbol_path"))) {
                    continue;
                }
                String path = myProject.getBasePath() + "/"
                    + (ObjectUtils.isEmpty(json.get("path")) ? json.get("symbol_path").toString() : json.get("path").toString());
                String type = json.get("type").toString();
                if (type.equals("folder")) {
                    path += "/";
                }
                kiaRepoCheck = ChatMessageUtil.kiaRepoCheck(myProject, path);
                if (kiaRepoCheck) {
                    questionBodyData.setConfidential(kiaRepoCheck);
                    break;
                }
            }
            // Dotted whenever contexts exist, also when the result is false.
            DottingService.getInstance(myProject).setIsKiaRepo(kiaRepoCheck);
        }
    }

    /**
     * 获取模型服务的返回内容并保存为参数
     *
     * @param query  请求问题，编辑器中选择的内容
     * @param chatId 请求id
     * @param extraParams  交互传递的参数
     */
    private void getAnswer(@NotNull String query, @NotNull String chatId, @NotNull Map<String, Object> extraParams) {
        String menuTask = (String)extraParams.get("menuTask");
        // Without login, an error answer asking for login is shown and nothing is sent.
        if (!LoginService.getInstance().checkLogin(myProject)) {
            log.info("get answer need to login");
            notificationErrorMessage(null, ChatI18nBundle.message("login.required"), query, true, menuTask);
            return;
        }
        // The value map must hold an inline entry, because its toString is called here.
        boolean inline = Boolean.parseBoolean(extraParams.get("inline").toString());

        String language = extraParams.get("language") == null ? "" : extraParams.get("language").toString();
        // Harmony UT questions for C or C++ get mock class definitions before the task parameters
        // are built.
        if (MenuTaskEnum.UT_HARMONY.getType().equals(menuTask) && ("cpp".equals(language) || "c".equals(language))) {
            setMockClassDefinitions(query, extraParams);
        }

        // 开启工作区时根据智能体识别菜单任务类型
        if (VersionUtil.enableWorkspace()) {
            // With workspaces enabled, the task is worked out again from the agent and the query,
            // and the map is updated so that later reads see the same task.
            String agentId = (String)extraParams.get("agentId");
            menuTask = WorkspaceChatUtil.getWorkspaceMenuTask(extraParams, agentId, query);
            extraParams.put("menuTask", menuTask);
        }

        // 获取任务参数并设置全局上下文
        Map<String, Object> taskParameters = ChatMessageUtil.getParameters(extraParams, query, myProject, inline, jsonObjectFromWebview);
        // Returns whether global context was added. getChatBody uses that to decide whether an
        // empty message list still needs the plain question.
        boolean hasGlobalContext = ChatMessageUtil.setGlobalContextList(myProject, jsonObjectFromWebview, taskParameters);

        // 保存body
        QuestionBodyData questionBodyData = getChatBody(chatId, extraParams, taskParameters, menuTask, query, hasGlobalContext);
        // 保存body：截断超限的question
        TruncateUtil.truncate(questionBodyData, myProject);

        // 发送请求生成回答
        ChatMessageService.getInstance().generateAnswer(myProject, query, questionBodyData.getTask(), myAgentId,
            taskParameters, questionBodyData, inline);
        // Clears the agent id so that it does not carry over into the next question.
        resetMyAgentId();
    }

    // Adds generated mock class definitions for the interface definitions found in the value map
    private void setMockClassDefinitions(@NotNull String text, @NotNull Map<String, Object> valueMap) {
        Object mockClassDefinitions = valueMap.get("interface_definitions");
        if (mockClassDefinitions instanceof List) {
            // Elements that are not strings are dropped. When none remain, no mock definitions are
            // added.
            List<String> mockClassDefinitionsList = ((List<?>) mockClassDefinitions).stream()
                    .filter(v -> v instanceof String)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(mockClassDefinitionsList)) {
                valueMap.put("mock_class_definitions",
                        CppUTGenerate.getMockClassDefinitions(myProject, mockClassDefinitionsList, text));
            }
        }
    }

    /**
     * Logs out first, sending the logout message. On POC builds, the user name from the JSON value
     * logs in directly. Otherwise the login dialog opens. The disclaimer is then marked as agreed.
     */
    private void login(String messageValue) {
        LoginStatusChangedHandler.logoutWithSendMessage();
        if (VersionUtil.isPoc()) {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String userName = jsonObject.getString("userName");
            LoginService.getInstance().login(myProject, userName);
        } else {
            LoginService.getInstance().showLoginDialog(myProject);
        }
        if (!LoginService.getInstance().getServiceStatement()) {
            LoginService.getInstance().setServiceStatement(true);
        }
    }

    private void logout() {
        LoginStatusChangedHandler.logoutWithSendMessage();
    }

    /**
     * Runs once per page load. It sends load-complete and, when logged in, the login status.
     * setInit(true) then clears the conversation and posts the pending messages. After that come
     * the Swing chat panel, a one-time notice on first installation, the JDK upgrade panel, and
     * release notes on internal builds.
     */
    private void sendWebLoadCompleteMessage() {
        if (init) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(ChatMessagePostType.PLUGIN_LOAD_COMPLETE.getType());
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
        if (LoginService.getInstance().isLogin()) {
            sendLoginStatusMessage();
        }
        setInit(true);

        if (ChatMessageUtil.useLoadingBySwing()) {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (chatToolWindowPanel != null) {
                    chatToolWindowPanel.showChatPanel();
                }
            });
        }

        if (CodeElfPersistentState.getInstance().isFirstInstallationV5) {
            NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.exception.display.tip"),
                    null);
            // The first-installation flag is cleared, so the notice shows once.
            CodeElfPersistentState.getInstance().isFirstInstallationV5 = false;
        }

        // 添加JDK升级提示面板
        ToolWindowUtils.addJdkUpgradePanelToToolWindow(myProject);

        // 返回版本首页面
        if (VersionUtil.isInternal()) {
            ChatMessageUtil.returnReleaseNoteDetail(myProject);
        }
    }

    private void onWebDestroy() {
        // Rebuilds the chat tool window on the EDT after the web page is destroyed.
        UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
    }

    private void sendLoginStatusMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_LOGIN_STATUS.getType());
        chatMessage.setValue(PluginStatus.LOGIN.name().toLowerCase(Locale.ROOT));
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * The dialog is modal. A new one opens only when none exists or the previous one is closed.
     */
    private void showComplainInterfaceDialog(String message) {
        log.debug("Complain interface message form webview is:{}", message);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (showComplainInterfaceDialog == null || !showComplainInterfaceDialog.isShowing()) {
                showComplainInterfaceDialog = new ShowComplainInterfaceDialog(myProject, message);
                showComplainInterfaceDialog.setModal(true);
                showComplainInterfaceDialog.show();
            }
        });
    }

    private void input(String value) {
        InlineChatService.getInstance(myProject).setLastInput(value);
    }

    private void updateWebStatus(String status) {
        InlineChatService.getInstance(myProject).setLastWebStatus(status);
    }

    /**
     * Makes the inline panel 20 pixels taller than the reported content, so 300 gives 320. The
     * bounds are set on the EDT, and the editor inlay is updated so that the editor lays out the
     * new height.
     */
    private void heightChanged(int height) {
        InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
        Rectangle bounds = inlineChatService.getPanel().getComponent().getBounds();
        bounds.height = height + 20;
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    inlineChatService.getPanel().getComponent().setBounds(bounds);
                    Editor editor = inlineChatService.getPanel().getEditor();
                    if (editor != null) {
                        Optional<Inlay<?>> mayBeInlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
                        mayBeInlay.ifPresent(Inlay::update);
                    }
                });
    }

    private void exit() {
        ActionUtil.executeInlineChatAction("code.chat.inline.close");
    }

    /**
     * Queued on the question executor, so it waits behind queued questions. It then sleeps 3
     * seconds and shows the inline results.
     */
    private void showNotImplementedAsync() {
        executorService.submit(
                () -> {
                    TimeoutUtil.sleep(3000);
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    InlineChatHTMLPanel panel = inlineChatService.getPanel();
                    panel.showResults();
                });
    }

    public static void showNotImplemented(Project project) {
        NotificationUtil.error(project, PluginInfoUtils.getPluginName(), "Not implemented yet", null);
    }

    /**
     * Moves through regenerated inline answers on the EDT. An index past either end is clamped and
     * the method returns without drawing anything. For example, with 3 answers at index 2, moving
     * by +1 gives 3, which is clamped back to 2. A valid index updates pagination, replaces the
     * selected text and records it as the text to insert.
     */
    private void paginate(int direction) {
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    inlineChatService.setSelectedRegenIndex(inlineChatService.getSelectedRegenIndex() + direction);
                    if (inlineChatService.getSelectedRegenIndex() < 0) {
                        inlineChatService.setSelectedRegenIndex(0);
                        return;
                    }
                    if (inlineChatService.getSelectedRegenIndex() > inlineChatService.getRegenerates().size() - 1) {
                        inlineChatService.setSelectedRegenIndex(inlineChatService.getRegenerates().size() - 1);
                        return;
                    }

                    inlineChatService.getPanel()
                            .updatePagination(true, inlineChatService.getRegenerates().size(),
                                    inlineChatService.getSelectedRegenIndex());
                    String text = inlineChatService.getRegenerates().get(inlineChatService.getSelectedRegenIndex());
                    inlineChatService.resetSelectedText(text, myProject);
                    inlineChatService.setLastTextToInsert(text);
                });
    }

    /**
     * Inline answers must contain a fenced code block. The block is taken out and checked, and
     * then inserted on the EDT. Text without a fence is shown as an error notification instead.
     * The results view is shown in both cases.
     */
    public static void handleInlineChatResponse(String textToInsert, Project project) {
        InlineChatService inlineChatService = InlineChatService.getInstance(project);

        textToInsert = textToInsert.trim();

        if (textToInsert.contains("```")) {
            textToInsert = PostProcessUtils.getCodeBlockFromMd(textToInsert);
            // An empty block raises the notification, and the steps below still run with the empty
            // text.
            if (textToInsert.isEmpty()) {
                NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("code.generation.notification.title"), null);
            }

            inlineChatService.checkResponseCode(textToInsert, project);

            String finalTextToInsert = textToInsert;
            ApplicationManager.getApplication().invokeLater(
                    () -> {
                        inlineChatService.setLastTextToInsert(finalTextToInsert);
                        if (VersionUtil.isRegeneratePaginationEnabled()) {
                            // With pagination on, a re-answer adds its code when it is new and
                            // selects it. A fresh question replaces the list with this single
                            // answer and sets the index to -1.
                            if (InlineChatQuestionAction.getReanswer()) {
                                if (!inlineChatService.getRegenerates().contains(finalTextToInsert)) {
                                    inlineChatService.getRegenerates().add(finalTextToInsert);
                                    inlineChatService.setSelectedRegenIndex(
                                            inlineChatService.getRegenerates().size() - 1);
                                    inlineChatService.getPanel()
                                            .updatePagination(true, inlineChatService.getRegenerates().size(),
                                                    inlineChatService.getSelectedRegenIndex());
                                }
                            } else {
                                inlineChatService.getRegenerates().clear();
                                inlineChatService.setSelectedRegenIndex(-1);
                                inlineChatService.getRegenerates().add(finalTextToInsert);
                            }
                        }
                        InlineChatHtml.insertTextFormatted(finalTextToInsert, project);
                    });

        } else {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(), textToInsert, null);
        }
        InlineChatHTMLPanel panel = inlineChatService.getPanel();
        panel.showResults();
    }

    /**
     * Puts the selection back to the original text before submitting again as a re-answer, so the
     * new answer replaces the same region.
     */
    private void regenerateInline() {
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    inlineChatService.resetSelectedText(inlineChatService.getInitialText().getCompleteText(),
                            myProject);
                    submit(true, null);
                });
    }

    /**
     * Refuses to start while an answer is running: the panel gets abortFinish and a wait notice is
     * shown. Otherwise the re-answer flag and the message go to the inline question action through
     * its static setters before the action runs.
     */
    private void submit(boolean reanswer, String messageJSON) {
        if (!isDone()) {
            InlineChatService.getInstance(myProject).getPanel().postMessage("abortFinish");
            NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.wait.chat.end"), null);
        } else {
            InlineChatQuestionAction.setReanswer(reanswer);
            InlineChatQuestionAction.setMessageJSON(messageJSON);
            ActionUtil.executeInlineChatAction("code.chat.inline.question");
        }
    }

    private void vote(JSONObject jsonObjectMessage) {
        // Uses the answer id that the answer header of the stream saved.
        voteForInlineChat(myProject, answerId, jsonObjectMessage);
        InlineChatHTMLPanel panel = InlineChatService.getInstance(myProject).getPanel();
        panel.postMessage("changeVoteIcon", jsonObjectMessage.getString("value"));
    }

    private void accept() {
        ActionUtil.executeInlineChatAction("code.chat.inline.accept");
    }

    /**
     * A manual abort stops the running request. Both manual and automatic aborts then tell the
     * panel to finish aborting.
     */
    private void abortGeneration(boolean isManuallyTrigger) {
        if (isManuallyTrigger) {
            ChatMessageService.getInstance().stopAnswer(myProject, true);
        }
        InlineChatHTMLPanel panel = InlineChatService.getInstance(myProject).getPanel();
        panel.postMessage("abortFinish");
    }

    /**
     * Saves one generated file per code block, numbered from 0, each holding the preview's
     * position and text together with the new code. Without a preview, nothing is saved.
     * handleResponseDoneInfo calls this before clearing the preview.
     */
    private void generateDiffFiles(String requestId, List<String> codeArray) {
        TextDetail textDetail = getPreviewTextDetail();
        if (textDetail == null) {
            log.error("Diff View: previewTextDetail not found");
            return;
        }

        TextPosition textPosition = textDetail.getPosition();

        for (int i = 0; i < codeArray.size(); i++) {
            GeneratedFile generatedFile = new GeneratedFile(requestId, i,
                    textPosition, textDetail.getCompleteText(), codeArray.get(i));
            GeneratedFileUtil.save(generatedFile);
        }
    }

    /**
     * Compares the source file with the generated file for the given request id and index.
     * refreshAndFindFileByPath makes the VFS see files that were written outside it. A blank
     * source path or a file that cannot be found shows an error instead.
     */
    private void openDiffView(String requestId, int index, String sourceFilePath) {
        if (StringUtils.isBlank(sourceFilePath)) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        String generatedFilePath = GeneratedFileUtil.getGeneratedFilePath(requestId, index, sourceFilePath);
        VirtualFile src = LocalFileSystem.getInstance().refreshAndFindFileByPath(sourceFilePath);
        VirtualFile dest = LocalFileSystem.getInstance().refreshAndFindFileByPath(generatedFilePath);

        if (src == null || dest == null) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        DiffTool.asyncShowDiff(myProject, src, dest);
    }

    @NotNull
    private static DotEntity transformCollection(DotEntity collectionData, String body) {
        if (collectionData == null) {
            return new DotEntity();
        }
        String input = collectionData.getInput();
        if (StringUtils.isBlank(input)) {
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject != null && StringUtils.isNotBlank(jsonObject.getString("question"))) {
                collectionData.setInput(jsonObject.getString("question"));
            } else {
                collectionData.setInput("");
            }
        }
        String inputParameter = collectionData.getInputParameter();
        if (StringUtils.isBlank(inputParameter)) {
            collectionData.setInputParameter(StringUtils.isNotBlank(body) ? body : "");
        }

        return collectionData;
    }

    /**
     * Sends an HTTP request for a widget and returns the response under the widget's id. An upload
     * sends fileBody when uploadRequest is "true". Otherwise body, params and method are used. A
     * missing timeout is sent as 0. Any failure, including an empty response, is logged and
     * returns the exception text without replying to the webview.
     */
    public String sendWidgetRequest(String message) {
        try {
            log.debug("[sendWidgetRequest] message ==> {}", message);
            JSONObject messageObj = JSONObject.parseObject(message);
            JSONObject dataObject = messageObj.getJSONObject("data");
            String id = messageObj.getString("id");
            String requestUrl = dataObject.getString("url");
            String method = dataObject.getString("method");
            int timeout = dataObject.getInteger("timeout") == null ? 0 : dataObject.getInteger("timeout");
            String uploadRequestStr = dataObject.getString("uploadRequest");
            Boolean isUpload = StringUtils.isNotBlank(uploadRequestStr)
                    ? Boolean.valueOf(uploadRequestStr) : false;
            Map<String, Object> headers = dataObject.getJSONObject("headers");
            Map<String, Object> params = dataObject.getJSONObject("params");
            String body = dataObject.getString("body");
            Optional<Object> response;
            if (isUpload) {
                JSONObject fileBody = dataObject.getJSONObject("fileBody");
                response = MateCodeRecommendService.sendUpLoadMessage(requestUrl,
                        fileBody == null ? "" : fileBody.toJSONString(), headers, timeout);
            } else {
                response = MateCodeRecommendService.sendHttpMessage(requestUrl, body == null ? "" : body, params,
                        headers, method, timeout);
            }

            JSONObject res = new JSONObject();
            res.put("id", id);
            res.put("data", response.get());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_REQUEST.getType());
            jsonObject.put("value", res.toJSONString());

            log.debug("[sendWidgetRequest] res ==> {}", JSON.toJSONString(jsonObject, true));

            sendChatMessage(JSON.toJSONString(jsonObject), false, false);

            return JSON.toJSONString(res);
        } catch (Exception ex) {
            log.error("queryDepartmentCode error...", ex);
            return ex.toString();
        }
    }

    /**
     * When the message names an extension plugin that is not installed or not enabled, an error
     * goes back to the widget on both listener topics, with both prompt overloads. Otherwise the
     * message text is published to the prompt and extension services.
     */
    private void sendMessageToPlugin(JSONObject message) {
        String widgetId = message.getString("widgetId");
        String widgetMessage = message.getString("message");

        try {
            JSONObject messageObj = message.getJSONObject("message");
            if (messageObj != null) {
                String extensionIdFromMessage = messageObj.getString("extensionId");
                if (StringUtils.isNotBlank(extensionIdFromMessage)) {
                    IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(extensionIdFromMessage));
                    if (plugin == null || !plugin.isEnabled()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", ChatMessageGetType.WIDGET_EXCEPTION_MESSAGE.getType());
                        jsonObject.put("errorCode", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getCode());
                        jsonObject.put("errorMessage", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getMessage());
                        ExtensionListener extensionListener = myProject.getMessageBus()
                                .syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET);
                        extensionListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());

                        PromptProviderListener promptProviderListener = myProject.getMessageBus()
                                .syncPublisher(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET);
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString(), myProject);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("[sendMessageToPlugin] get extensionId error ==> {}", ex);
        }

        PromptService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
        ExtensionService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
    }

    private void setChatID(String chatId) {
        myChatId = chatId;
    }

    /**
     * Opens a modal web dialog on the EDT, unless one is already showing.
     */
    private void showWebDialog(String urlValue, String type) {
        SwingUtilities.invokeLater(() -> {
            if (showWebDialog == null || !showWebDialog.isShowing()) {
                showWebDialog = new ShowWebDialog(myProject, urlValue, type);
                showWebDialog.setModal(true);
                showWebDialog.show();
            }
        });
    }

    private void closeWebDialog() {
        SwingUtilities.invokeLater(() -> {
            if ((showWebDialog != null) && (showWebDialog.isShowing())) {
                // Closes with exit code 0, and only when the dialog is showing.
                showWebDialog.close(0);
            }
        });
    }

    /**
     * When a login check is required and the user is not logged in, a login warning is shown and
     * the login check starts. Otherwise the message, or a default text when it is blank, is shown
     * as a warning.
     */
    private void showTextRequiredMessage(String message, boolean isNeedCheckLogin) {
        if (isNeedCheckLogin && (!LoginService.getInstance().isLogin())) {
            NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("login.required"), null);
            LoginService.getInstance().checkLogin(myProject);
            return;
        }

        String msg = StringUtil.isEmptyOrSpaces(message) ? I18nBundle.message("select.text.required") : message;
        NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), msg, null);
    }

    /**
     * show file select dialog
     *
     * @param project project
     */
    private void selectPicturesFeedback(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = StringUtils.EMPTY;
            double fileSize = 0;
            String fileName = StringUtils.EMPTY;
            // The last argument allows several files to be picked. The filter accepts only
            // feedback picture types.
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true,
                    false,
                    false,
                    false,
                    false,
                    true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(file -> FileUtil.isFeedBackPictureType(file));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] selectedFiles = FileChooser.chooseFiles(
                    descriptor,
                    project,
                    null);
            // A cancelled chooser returns an empty array, and nothing is sent.
            if (selectedFiles.length == 0) {
                return;
            }
            List<JSONObject> valueList = new ArrayList<>();
            for (VirtualFile file : selectedFiles) {
                if (file != null) {
                    absolutePath = file.getPath();

                    // Size in KiB as a decimal, so 2048 bytes gives 2.0.
                    fileSize = file.getLength() / 1024.0;
                    fileName = file.getName();

                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("pictureSize", fileSize);
                    value.put("fileName", fileName);

                    valueList.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_FEED_BACK_SELECT_FILE.getType());
            jsonObject.put("value", valueList);
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * Picks one picture and returns its paths, its size in KiB and a data URL. The extension is
     * lowercased in the data URL, so PNG gives "data:image/png;base64,...". When the file cannot
     * be read, the base64 field is empty and the reply is still sent.
     */
    private void selectPicture(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            String relativePath = "";
            double fileSize = 0;
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true,
                    false,
                    false,
                    false,
                    false,
                    false);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(file -> FileUtil.isSupportPictureType(file));
            VirtualFile file = FileChooser.chooseFile(
                    descriptor,
                    project,
                    null);
            if (file != null) {
                absolutePath = file.getPath();
                relativePath = FileUtil.getRelativeFilePath(file, project);
                fileSize = file.getLength() / 1024.0;

                String content = "";
                String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                try {
                    final byte[] fileBytes = file.contentsToByteArray();
                    content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                } catch (IOException e) {
                    log.error("get picture base64 context error: {}", e.getMessage());
                }

                JSONObject value = new JSONObject();
                value.put("absolutePath", absolutePath);
                value.put("path", relativePath);
                value.put("pictureSize", fileSize);
                value.put("base64", content);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_INFO.getType());
                jsonObject.put("value", JSON.toJSONString(value));

                getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            }
        });
    }

    /**
     * Reads absolutePath, base64 and title from the top level of the object it receives, because
     * handleMessage passes the whole raw message. A file path is tried first, then the base64
     * data, and the failure reply is sent when neither works.
     */
    private void previewPicture(@NotNull Project project, @NotNull String messageValue) {
        JSONObject value = JSON.parseObject(messageValue);
        String absolutePath = value.getString("absolutePath");
        String base64 = value.getString("base64");
        String title = value.getString("title");

        if (StringUtils.isNotBlank(absolutePath)) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(absolutePath);
            if (file != null) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager.getInstance(project).openFile(file, true);
                });
            } else {
                previewPictureFailed(title);
            }
        } else if (StringUtils.isNotBlank(base64)) {
            boolean isPreViewSuccess = FileUtil.previewBase64AsVirtualFile(myProject, base64, title);
            if (!isPreViewSuccess) {
                previewPictureFailed(title);
            }
        } else {
            previewPictureFailed(title);
        }
    }

    /**
     * Tells the webview that the preview of this title failed.
     */
    private void previewPictureFailed(String fileName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_PREVIEW_INFO.getType());
        JSONObject valueObject = new JSONObject();
        valueObject.put("isPreviewSuccess", false);
        valueObject.put("title", fileName);
        jsonObject.put("value", JSON.toJSONString(valueObject));
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    private void getUserContact() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_CONTACT.getType());
        jsonObject.put("value", CodeElfPersistentState.getInstance().FeedbackUserContact);
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    @NotNull
    private static DottingEntity updateDottingEntity(DotEntity collectionData, String line,
                                                     DottingRequestInfo dottingRequestInfo,
                                                     String content) {
        collectionData.setOutput(StringUtils.isNotBlank(content) ? content : "");
        collectionData.setOutputParameter(line);
        collectionData.setFirstElapsedTime(String.valueOf(dottingRequestInfo.firstTokenTime - dottingRequestInfo.startTime));
        collectionData.setSumElapsedTime(String.valueOf(System.currentTimeMillis() - dottingRequestInfo.startTime));
        DottingEntity dottingEntity = JSONObject.parseObject(JSONObject.toJSONString(collectionData), DottingEntity.class);
        dottingEntity.setRespEndTime(dottingRequestInfo.respEndTime);
        dottingEntity.setRespStartTime(dottingRequestInfo.respStartTime);
        return dottingEntity;
    }

    /**
     * Removes the first "data:" and returns the first non-null element of the JSON array as text.
     * For example, data:["x",1] gives "x". On a parse failure "" is returned.
     */
    private String parseRealData(String message) {
        String response = "";
        try {
            message = message.replaceFirst("data:", "");
            JSONArray array = JSONArray.parseArray(message);
            response = array.stream().filter(Objects::nonNull).findFirst().map(Objects::toString).orElse("");
        } catch (Exception e) {
            log.error("[sendMessage] RealEventSource parseRealData has error={}", e);
        }
        return response;
    }

    /**
     * Records the copied text and request id for behaviour tracking, puts the text on the IDE
     * clipboard, confirms to the webview, and sends the code blocks to accept telemetry.
     */
    public void copyText(@NotNull JSONObject jsonObjectMessage) {
        String text = jsonObjectMessage.getString("value");
        String requestId = jsonObjectMessage.getString("requestId");
        JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
        DevelopBehaviorService.getInstance(myProject).setCopiedContent(text);
        DevelopBehaviorService.getInstance(myProject).setCopiedRequestId(requestId);
        Transferable contents = new StringSelection(text);
        CopyPasteManager.getInstance().setContents(contents);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        addCodehubDotDateByCodeList(codeList);
    }

    /**
     * Code blocks go to telemetry. Each shared message is dotted as accepted on the EDT, with the
     * chat id that is current when that task runs.
     */
    private void shareContentDotting(JSONObject jsonObject) {
        JSONArray codeList = jsonObject.getJSONArray("codeList");
        JSONArray messageList = jsonObject.getJSONArray("messageList");
        addCodehubDotDateByCodeList(codeList);
        if (messageList != null && !messageList.isEmpty()) {
            messageList.forEach(
                    it -> ApplicationManager.getApplication().invokeLater(
                            () -> DottingService.getInstance(myProject).dottingAccept(JSON.toJSONString(it), myChatId)
                    )
            );
        }
    }

    /**
     * Reports each code block of the list as accepted content with its language and request id.
     * Elements that are not objects are skipped, and a null list does nothing.
     */
    private void addCodehubDotDateByCodeList(JSONArray codeList) {
        if (codeList == null) {
            return;
        }
        for (Object o : codeList) {
            if (o instanceof JSONObject) {
                JSONObject codeInfo = (JSONObject) o;
                String language = codeInfo.getString("language");
                String codeRequestId = codeInfo.getString("requestId");
                String code = codeInfo.getString("codeValue");
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(codeRequestId, code, null, null, language);
            }
        }
    }

    /**
     * The SVG arrives as a JSON array of integers. Any failure, including a parse error, replies
     * COPY_FAIL instead of COPY_SUCCEED.
     */
    public void copySvgToClipboard(String svgContent, String themeColor) {
        try {
            List<Integer> svgDate = JSONArray.parseArray(svgContent, Integer.class);
            SvgToClipboard.copySvgToClipboard(svgDate, themeColor);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_FAIL.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * Sends the system clipboard text to the webview. When the clipboard holds no text, no reply
     * is sent, and read errors are logged.
     */
    private void returnRightClickPasteText(@NotNull Project project) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String clipboardContent = (String) clipboard.getData(DataFlavor.stringFlavor);
                JSONObject clipboardContentMessage = new JSONObject();
                clipboardContentMessage.put("type", ChatMessagePostType.RETURN_RIGHT_CLICK_PASTE_TEXT.getType());
                clipboardContentMessage.put("value", clipboardContent);
                getInstance(project).sendChatMessage(JSON.toJSONString(clipboardContentMessage), false, false);
            }
        } catch (UnsupportedFlavorException | IOException e) {
            log.error("[RightClickPaste] get clipboard content error :", e);
        }
    }

    /**
     * Each integer keeps only its low 8 bits as a byte, so 255 becomes -1 and 256 becomes 0. The
     * bytes are saved as a png named after the title.
     */
    private void saveAsImage(String imageContent, String title) {
        List<Integer> imageData = JSONArray.parseArray(imageContent, Integer.class);
        byte[] imageBytes = new byte[imageData.size()];
        for (int i = 0; i < imageData.size(); i++) {
            imageBytes[i] = imageData.get(i).byteValue();
        }
        FileUtils.saveToFile(imageBytes, title, "png", I18nBundle.message("conversation.image.export.succeed"), myProject);
    }

    private void insertCode(String text, String menuTaskType, String utFilePath, String requestId) {
        // Line count is the number of newlines plus one, so "a\nb" counts 2 lines.
        long insertedContentLength = StringUtils.countMatches(text, "\n") + 1;
        DevelopBehaviorService.getInstance(myProject).updateCodeLines(insertedContentLength, 0L, 0L, insertedContentLength, 0L, 0L);
        DevelopBehaviorService.getInstance(myProject).updateTotalModified(text);
        // UT answers that have a target path go to a new file through the save dialog. Other
        // answers are inserted and formatted in the editor.
        if (menuTaskType != null && (menuTaskType.equals("ut-generate") || menuTaskType.equals("ut-QA-show")) && StringUtil.isNotEmpty(utFilePath)) {
            openNew(text, utFilePath, menuTaskType, requestId);
        } else {
            EditorUtils.insertAndFormatText(myProject, text, utFilePath, menuTaskType, requestId);
        }
    }

    /**
     * Creates the UT file directly only in IntelliJ or CLion, for UT tasks with a target path.
     * Anything else goes through the save dialog of openNew.
     */
    private void openNewFile(@NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId) {
        if (StringUtil.isNotEmpty(utFilePath) && (CommonUtil.isInIntellij() || CommonUtil.isInClion()) && ("ut-generate".equals(menuTask)
            || "ut-QA-show".equals(menuTask))) {
            openNewUT(text, utFilePath);
        } else {
            openNew(text, utFilePath, menuTask, requestId);
        }
    }

    /**
     * IntelliJ creates .java test files and CLion creates .cpp ones. Any other combination leaves
     * the result empty, so nothing opens.
     */
    private void openNewUT(@NotNull String text, @NotNull String utFilePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> result = Optional.empty();
            if (CommonUtil.isInIntellij() && utFilePath.endsWith(".java")) {
                result = com.huawei.utcore.java.utils.FileUtil.create(text, utFilePath, myProject);
            }
            if (CommonUtil.isInClion() && utFilePath.endsWith(".cpp")) {
                result = CppFileUtil.create(text, utFilePath, myProject);
            }
            result.ifPresent(path -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", path);
                    return;
                }
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
            });
        });
    }

    /**
     * Asks for a target and writes the text there on the EDT. A bad file name shows a warning and
     * the dialog opens again. Any other I/O error shows a warning and stops, and a cancelled
     * dialog stops. After a write, the file opens, the VFS is refreshed and the content is
     * reported as accepted.
     */
    public void openNew(@NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFileWrapper virtualFileWrapper = null;
            String fileName = "";
            boolean success = false;
            // ask again for a file name until the file could be written
            while (!success) {
                Pair<VirtualFileWrapper, String> saveResult = createFileSaveDialog(utFilePath, menuTask);
                virtualFileWrapper = saveResult.first;
                fileName = saveResult.second;
                if (virtualFileWrapper == null) {
                    log.error("virtualFileWrapper is null");
                    return;
                }
                try {
                    com.intellij.openapi.util.io.FileUtil.writeToFile(virtualFileWrapper.getFile(), text);
                    success = true;
                } catch (FileNotFoundException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("creat.file.failed.file.name.abnormal.message"), null);
                } catch (IOException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("creat.file.failed.error.message"), null);
                    return;
                }
            }
            VirtualFile virtualFile = virtualFileWrapper.getVirtualFile();
            if (virtualFile == null) {
                log.error("[{}] virtualFile is null", fileName);
                return;
            }
            FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            refreshOpenFiles();
            CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(requestId, text, virtualFile, null);
        });
    }

    /**
     * For UT tasks, the dialog opens in the target's folder with the target's name, and the folder
     * is created first. A failure to create it throws a RuntimeException out of the EDT task.
     * Other tasks suggest code_<random UUID>.txt.
     */
    private Pair<VirtualFileWrapper, String> createFileSaveDialog(@Nullable String utFilePath, @Nullable String menuTask) {
        FileSaverDescriptor descriptor = new FileSaverDescriptor(I18nBundle.message("chat.save.code"), "", new String[0]);
        FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
        VirtualFileWrapper virtualFileWrapper = null;
        String fileName = "";
        if (menuTask != null && (menuTask.equals("ut-generate") || menuTask.equals("ut-QA-show")) && StringUtil.isNotEmpty(utFilePath)) {
            Path path = Paths.get(utFilePath);
            fileName = path.getFileName().toString();
            Path basePath = path.getParent();
            if (basePath != null) {
                if (!Files.exists(basePath)) {
                    try {
                        Files.createDirectories(basePath);
                    } catch (IOException e) {
                        log.error("UT File Directory Create Failed!");
                        throw new RuntimeException(e);
                    }
                }
            }
            virtualFileWrapper = dialog.save(basePath, fileName);
        } else {
            fileName = String.format("code_%s.txt", UUID.randomUUID());
            virtualFileWrapper = dialog.save(fileName);
        }
        return Pair.create(virtualFileWrapper, fileName);
    }

    public void saveMarkdown(@NotNull String text, String title) {
        // Each character that file names cannot hold becomes "_", so "a/b:c?" gives "a_b_c_".
        String fileName = title.replaceAll("[<>:\"/\\\\|?*]", "_");
        FileUtils.saveToFile(text, fileName, "md", I18nBundle.message("conversation.export.succeed"), myProject);
    }

    /**
     * Sends the stored history map, leaving out entries more than 30 days old. The stored map
     * itself is not changed. Each entry needs an ISO-8601 timestamp. When nothing is stored, no
     * reply is sent.
     */
    private void postLocalHistoryFile() {
        String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance().getState()).stateValue;
        if (historyMapValue == null) {
            return;
        }
        JSONObject historyMessage = JSONObject.parseObject(historyMapValue);
        Map<String, Object> newChatMap = new HashMap<>();
        historyMessage.keySet().forEach(chatId -> {
            Object messageObject = historyMessage.get(chatId);
            Map entiy = (Map) messageObject;
            if (!isExpired(entiy.get("timestamp").toString())) {
                newChatMap.put(chatId, entiy);
            }
        });

        String updateHistoryMap = JSONObject.toJSONString(newChatMap);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(updateHistoryMap);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * Replaces the stored history with the webview's value and echoes it back. During a refresh,
     * it also rebuilds the tool window.
     */
    private void updateLocalHistoryFile(String messageValue) {
        ChatHistoryPersistentState.getInstance().stateValue = messageValue;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(messageValue);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        if (!init && done && refreshing) {
            // 代表本地历史会话点击刷新
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    /**
     * Sends the session list. During a refresh, while the page is not initialised and no answer is
     * running, the tool window is rebuilt.
     */
    private void getChatSessionHistory() {
        sendChatHistoryMessage();
        if (!init && done && refreshing) {
            // 代表本地历史会话点击刷新
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    /**
     * 获取会话数据
     */
    private void getChatSession(JSONObject jsonObjectMessage) {
        String messageChatId = jsonObjectMessage.getString("chatId");
        JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");
        List<JSONArray> messages = ChatSessionUtil.getChatSessionInfoPageList(messageChatId);
        JSONObject baseInfo = ChatSessionUtil.getChatSessionMessageInfo(messageChatId);
        sendChatSessionInfoMessage("start", extraParams, baseInfo, "");
        messages.forEach(messageJsonArray -> sendChatSessionInfoMessage("transferring", extraParams, baseInfo, messageJsonArray.toJSONString()));
        sendChatSessionInfoMessage("end", extraParams, baseInfo, "");
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    /**
     * 更新会话数据
     */
    private void updateChatSession(JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        boolean isAddNewChatHistory = value.getBooleanValue("isAddNewSession");
        if (isAddNewChatHistory) {
            ChatSessionUtil.addChatSessionInfo(value);
            if ("end".equals(value.getString("state"))) {
                getChatSessionHistory();
            }
        } else {
            ChatSessionUtil.updateChatSessionInfo(value);
            if (!ObjectUtils.isEmpty(value.getString("title"))) {
                sendChatHistoryMessage();
            }
        }
    }

    /**
     * 删除会话数据
     */
    private void deleteChatSession(String messageChatId) {
        // After deleting, the list is sent again so that the webview drops the session.
        ChatSessionUtil.deleteChatSessionInfo(messageChatId);
        getChatSessionHistory();
    }

    /**
     * 发送会话历史列表
     */
    private void sendChatHistoryMessage() {
        // The whole session list goes to the webview as one JSON string.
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
        // Start and end messages pass "" here, so they carry no messages field.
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
        // Needed after files are written directly through java.io, so that the VFS and open
        // editors see them.
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

    /**
     * A blank url opens nothing.
     */
    public void jumpToBrowser(String url) {
        if (StringUtils.isNotBlank(url)) {
            log.info("get jumpToBrowser");
            BrowserUtil.browse(url);
        }
    }

    public void refreshConversation(String messageValue) {
        CodeAgentService.getInstance(myProject).deleteTempFileList(myProject, messageValue);
        updateInputMaxLength();
        clearConversation();
    }

    /**
     * Empties the chat id so that the next question opens a new session. A running sidebar answer
     * is ended. Sub-agent and feedback caches are cleared, and the HTTP call is cancelled.
     */
    public void clearConversation() {
        myChatId = "";
        if (!done && lastChatInStreamParameters != null && !MenuTaskEnum.IN_LINE_CHAT.getType().equals(lastChatInStreamParameters.body.getTask())) {
            doneTheMessage();
        }
        CodeAgentService.getInstance(myProject).clearSubAgentCache();
        FeedBackService.getInstance(myProject).clearFeedBackData(myProject);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Inline errors show as IDE notifications, and other errors are posted to the sidebar. In both
     * cases the answer is then ended as done.
     */
    public void notificationErrorMessage(boolean isInline, @NotNull ChatMessage notificationMessage) {
        if (isInline) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), notificationMessage.getValue(), null);
        } else {
            sendChatMessage(JSON.toJSONString(notificationMessage), false, false);
        }
        doneTheMessage(isInline, notificationMessage.getMenuTask());
    }

    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn) {
        notificationErrorMessage(traceId, message, text, hideBtn, MenuTaskEnum.CHAT.getType());
    }

    /**
     * Wraps the task and the current agent id into a minimal body for the error answer.
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn, String menuTask) {
        QuestionBodyData body = new QuestionBodyData();
        body.setTask(menuTask);
        body.setAgentId(myAgentId);
        notificationErrorMessage(traceId, message, text, hideBtn, body);
    }

    /**
     * Builds an error answer for the sidebar. It has a random answer id (a decimal int, possibly
     * negative), totalTokens -1, hidden options, the trace id when there is one, and the body's
     * task, chat, agent and model. Inline errors carry only the text.
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text, boolean hideBtn, QuestionBodyData body) {
        ChatMessage notificationMessage = new ChatMessage();
        boolean isInline = MenuTaskEnum.IN_LINE_CHAT.getType().equals(body.getTask());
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

    /**
     * Ends a sidebar chat answer with an error status.
     */
    public void doneTheMessage() {
        doneTheMessage(false, MenuTaskEnum.CHAT.getType());
    }

    /**
     * Sets done first. Inline answers are aborted in the panel. Sidebar answers close the chat SSE
     * client and send RESPONSE_DONE with status error for the task.
     */
    public void doneTheMessage(boolean isInline, String menuTask) {
        done = true;
        if (isInline) {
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

    /**
     * Sets done and, for sidebar answers, sends the given message type with status "completed" or
     * "error". Inline answers send nothing here.
     */
    public void doneTheMessage(String answerId, String menuTask, boolean isCompleted, String messageType, boolean isInline) {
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

    /**
     * Runs a message as if it came from the webview. A RuntimeException, for example from parsing,
     * is logged instead of thrown.
     */
    public void addQuestionByClick(@NotNull String text) {
        try {
            handleMessage(text);
        } catch (RuntimeException ex) {
            log.warn("addQuestionByClick error ==> ", ex);
        }
    }

    /**
     * The failure log prefix holds the whole message.
     */
    public void sendChatMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String msgPrefix = "Failed to send message " + chatMessage;
        sendChatMessage(chatMessage, msgPrefix, isAnswerMessage, forceFocusChat);
    }

    /**
     * done is read when this is called, not when the EDT runs it. So an answer message queued
     * before the answer ended is still delivered, and one queued afterwards is dropped. The
     * message is inserted into JavaScript as it is, so it must be a valid JSON value.
     */
    public void sendChatMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        boolean hasDone = done;
        final Runnable runnable = () -> {
            try {
                if (isAnswerMessage && hasDone) {
                    return;
                }
                if (cefBrowser == null) {
                    return;
                }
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
        // Sent with forceFocusChat set, so the browser component also asks for focus.
        sendChatMessage(JSON.toJSONString(chatMessage), false, true);
    }

    /**
     * Marking the page as not loaded only records that state. Marking it loaded clears the
     * conversation and then, on the EDT, posts the pending messages once each.
     */
    public void setInit(boolean isInit) {
        init = isInit;
        if (!isInit) {
            return;
        }
        clearConversation();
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

    /**
     * Prepares for a page reload. A running answer is ended first, so that the done flag does not
     * stay false across the reload.
     */
    public void reset(boolean isRefreshing) {
        init = false;
        hasJdkUpgrade = false;
        refreshing = isRefreshing;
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

    /**
     * Builds the request headers: JSON content type, the token, the chat agent type, and the
     * plugin's own headers.
     */
    public Map<String, String> getHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-auth-token", token);
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    /**
     * Checks the disclaimer first: when it fails, the answer is ended, a warning is shown and the
     * tool window opens. Otherwise done is set to false and the work is queued on the one-thread
     * executor. A session is created when needed, then getAnswer sends the request. The finally
     * block publishes the result unless the answer path has taken that over, and it clears the
     * agent's output.
     */
    private void addQuestion(@NotNull Project project, @NotNull String text, @NotNull Map<String, Object> valueMap) {
        String menuTask = (String) valueMap.getOrDefault("menuTask", MenuTaskEnum.CHAT.getType());
        String agentId = (String) valueMap.get("agentId");
        if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
            doneTheMessage(MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask), menuTask);
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("duty.agree.required"), null);
            ChatMessageUtil.showChatToolWindow(project);
            return;
        }

        setTriggerTime(System.currentTimeMillis());
        log.info("TriggerChatTime is:{}", getTriggerTime());
        setDone(false);
        setQuestionResult(false);
        setSyncQuestionResultByAnswer(false);

        executorService.submit(() -> {
            try {
                String traceId = TsBotServiceUtil.getNewTraceId();
                try {
                    // A session is created when there is no chat id, or when the task or agent
                    // needs a new one.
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
                    // An interrupted request is reported only when the answer had already been
                    // stopped.
                    if (done) {
                        notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                    }
                    return;
                } catch (Exception e) {
                    log.error("create session error. ", e);
                    notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                    return;
                }
                getAnswer(text, myChatId, valueMap);
            } catch (Exception e) {
                log.error("get answer error. ", e);
                notificationErrorMessage(null, ChatI18nBundle.message("request.fail"), text, false, menuTask);
            } finally {
                if (!syncQuestionResultByAnswer) {
                    project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)
                            .afterQuestion(questionResult);
                }
                AgentService.getInstance(project).setOutput(new ArrayList<>());
            }
        });
    }

    /**
     * Maps the exception message to a localized error. Login, region, limit and whitelist errors
     * hide the answer buttons. A token error prompts a re-login, and "not authorized" shows the
     * error and then asks for login again. Unknown codes show their error text, or a generic
     * failure when it is blank. A blank message shows nothing.
     */
    public void handleChatException(@NotNull Project project, @NotNull String text, ChatException ex, String menuTask) {
        if (StringUtils.isBlank(ex.getMessage())) {
            return;
        }
        String traceId = ex.getTraceId();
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
            final String errorMsg = StringUtils.isBlank(ex.getErrorMsg())
                    ? ChatI18nBundle.message("request.fail")
                    : ex.getErrorMsg();
            notificationErrorMessage(traceId, errorMsg, text, false, menuTask);
        }
    }

    public boolean isToolFlag() {
        return this.toolFlag;
    }

    public void setToolFlag(final boolean toolFlag) {
        this.toolFlag = toolFlag;
    }

    public int getMaxContentFileSize() {
        return maxContentFileSize;
    }

    public void setMaxContentFileSize(int maxContentFileSize) {
        this.maxContentFileSize = maxContentFileSize;
    }

    public int getMaxTruncateLength() {
        return maxTruncateLength;
    }

    public void setMaxTruncateLength(int maxTruncateLength) {
        this.maxTruncateLength = maxTruncateLength;
    }

    public String getCurrentSelectModelId() {
        return currentSelectModelId;
    }

    public void setCurrentSelectModelId(String currentSelectModelId) {

        this.currentSelectModelId = currentSelectModelId;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public ChatToolLocalWindowPanel getChatToolWindowPanel() {
        return chatToolWindowPanel;
    }

    public void setChatToolWindowPanel(ChatToolLocalWindowPanel chatToolWindowPanel) {
        this.chatToolWindowPanel = chatToolWindowPanel;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public void setCefBrowser(CefBrowser cefBrowser) {
        this.cefBrowser = cefBrowser;
    }

    public String getMyChatId() {
        return myChatId;
    }

    public void setMyChatId(String myChatId) {
        this.myChatId = myChatId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getMyAgentId() {
        return myAgentId;
    }

    public void setMyAgentId(final String myAgentId) {
        this.myAgentId = myAgentId;
    }

    public String getMyModelId() {
        return myModelId;
    }

    public void setMyModelId(String myModelId) {
        this.myModelId = myModelId;
    }

    public String getMyTaskSource() {
        return myTaskSource;
    }

    public void setMyTaskSource(String myTaskSource) {
        this.myTaskSource = myTaskSource;
    }

    public String getMyTask() {
        return myTask;
    }

    public void setMyTask(String myTask) {
        this.myTask = myTask;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isSlash() {
        return isSlash;
    }

    public void setSlash(boolean isSlash) {
        this.isSlash = isSlash;
    }

    public int getAttempt() {
        return attempt;
    }

    public boolean isEnterFromWebView() {
        return enterFromWebView;
    }

    public void setEnterFromWebView(final boolean enterFromWebView) {
        this.enterFromWebView = enterFromWebView;
    }

    public String getCurrentAgentId() {
        return currentAgentId;
    }

    public void setCurrentAgentId(String currentAgentId) {

        this.currentAgentId = currentAgentId;

    }

    public TextDetail getPreviewTextDetail() {
        return previewTextDetail;
    }

    public void setPreviewTextDetail(TextDetail previewTextDetail) {
        this.previewTextDetail = previewTextDetail;
    }

    public String getActionQuestion() {
        return actionQuestion;
    }

    public boolean isQuestionResult() {
        return questionResult;
    }

    public void setQuestionResult(final boolean questionResult) {
        this.questionResult = questionResult;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(final String extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public void setExtensionVersion(final String extensionVersion) {
        this.extensionVersion = extensionVersion;
    }

    public String getPreParams() {
        return preParams;
    }

    public void setPreParams(final String preParams) {
        this.preParams = preParams;
    }

    public String getPostParams() {
        return postParams;
    }

    public void setPostParams(final String postParams) {
        this.postParams = postParams;
    }

    public boolean isHasReviewTask() {
        return hasReviewTask;
    }

    public void setHasReviewTask(boolean hasReviewTask) {
        this.hasReviewTask = hasReviewTask;
    }

    public JSONObject getJsonObjectFromWebview() {
        return jsonObjectFromWebview;
    }

    public void setJsonObjectFromWebview(final JSONObject jsonObjectFromWebview) {
        this.jsonObjectFromWebview = jsonObjectFromWebview;
    }

    /**
     * 标记是否 因为有答案 切 换问题结果
     *
     * @param syncQuestionResultByAnswer
     */
    public void setSyncQuestionResultByAnswer(boolean syncQuestionResultByAnswer) {
        this.syncQuestionResultByAnswer = syncQuestionResultByAnswer;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(final String taskType) {
        this.taskType = taskType;
    }

    /**
     * An empty answer id or a missing login stops before anything is sent. LIKE votes report the
     * code blocks as accepted. The vote icon changes first, then the vote and the accept info are
     * dotted with the reject tags and text.
     */
    public void voteForAnswer(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }
        final String action = jsonObjectMessage.getString("action");
        if ("LIKE".equals(action)) {
            final JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
            addCodehubDotDateByCodeList(codeList);
        }

        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_VOTE_ICON.getType());
        chatMessage.setAnswerId(answerId);
        chatMessage.setOpType(action);
        chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        final int totalLines = jsonObjectMessage.getIntValue("totalLines");
        final int acceptLines = jsonObjectMessage.getIntValue("acceptedLines");
        final String acceptContent = jsonObjectMessage.getString("value");
        final String text = jsonObjectMessage.getString("text");
        final String tagText = jsonObjectMessage.getString("tags");
        // tags arrives as a JSON array string, and a blank value gives an empty list.
        final List<String> tags = StringUtils.isNotBlank(tagText) ? JSONObject.parseArray(tagText,
                String.class) : new ArrayList<>();
        final VoteAnswerData.RejectReason rejectReason = new VoteAnswerData.RejectReason(tags, text);
        final VoteAnswerData voteAnswerData = new VoteAnswerData();
        voteAnswerData.setRating(action);
        voteAnswerData.setResponseId(answerId);
        voteAnswerData.setTotalLines(totalLines);
        voteAnswerData.setAcceptLines(acceptLines);
        voteAnswerData.setAcceptedCodeCharacters(jsonObjectMessage.getIntValue("acceptedCodeCharacters"));
        voteAnswerData.setTotalCodeCharacters(jsonObjectMessage.getIntValue("totalCodeCharacters"));
        voteAnswerData.setRejectReason(JSONObject.toJSONString(rejectReason));
        DottingService.getInstance(project).postAfterVoteForAnswer(voteAnswerData);
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId).acceptType(action).acceptContent(acceptContent)
                .acceptLines(String.valueOf(acceptLines)).sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .rejectReason(JSONObject.toJSONString(rejectReason)).build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * Totals come from the diff lines of the first inline result. Accepted lines and characters
     * count only for LIKE, from the last accepted diffs plus the current ones. For example, diff
     * lines "ab" and "cde" give 2 lines and 5 characters.
     */
    public void voteForInlineChat(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }
        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        ArrayList<String> totalDiffLines = inlineChatService.calcDiffLines(inlineChatService.getInitialDiffs());
        final int totalLines = totalDiffLines.size();
        final int totalCodeCharacters = totalDiffLines.stream().mapToInt(String::length).sum();
        ArrayList<DiffInfo> currentDiffInfos = new ArrayList<DiffInfo>() {
            {
                addAll(inlineChatService.getLastAcceptedDiffs());
                addAll(inlineChatService.getCurrentDiffs());
            }
        };
        ArrayList<String> currentDiffLines = inlineChatService.calcDiffLines(currentDiffInfos);
        final String action = jsonObjectMessage.getString("value");

        int acceptLines = 0;
        int acceptedCodeCharacters = 0;
        String acceptContent = "";
        JSONObject extraParams = new JSONObject();
        if ("LIKE".equals(action)) {
            acceptLines = currentDiffLines.size();
            acceptedCodeCharacters = currentDiffLines.stream().mapToInt(String::length).sum();
            acceptContent = inlineChatService.getLastTextToInsert();
            extraParams.put("diffInfo", inlineChatService.getExtraDiffInfo(currentDiffInfos));
        }


        final VoteAnswerData voteAnswerData = new VoteAnswerData();
        voteAnswerData.setRating(action);
        voteAnswerData.setResponseId(answerId);
        voteAnswerData.setTotalLines(totalLines);
        voteAnswerData.setAcceptLines(acceptLines);
        voteAnswerData.setAcceptedCodeCharacters(acceptedCodeCharacters);
        voteAnswerData.setTotalCodeCharacters(totalCodeCharacters);
        DottingService.getInstance(project).postAfterVoteForAnswer(voteAnswerData);
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId).acceptType(action).acceptContent(acceptContent)
                .acceptLines(String.valueOf(acceptLines)).extraParams(extraParams.toJSONString())
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId()).build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * 收到onResponseDone回调的处理
     *
     * @param jsonObjectMessage messageValues
     */
    public void handleResponseDoneInfo(final JSONObject jsonObjectMessage) {
        // Runs when the webview has finished rendering an answer. It saves diff files for
        // code-changing tasks, clears the preview, and lets the agent dot the result or falls back
        // to the generic render dotting.
        final JSONObject messageValues = jsonObjectMessage.getJSONObject("value");
        final String requestId = messageValues.getString("requestId");
        final String menuTask = messageValues.getString("menuTask");
        final String agentId = messageValues.getString("agentId");
        // 代码注释,代码优化,找Bug,UT修复,代码修复
        if (MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask) || MenuTaskEnum.CODE_OPTIMIZE.getType().equals(menuTask)
                || MenuTaskEnum.DEBUG.getType().equals(menuTask) || MenuTaskEnum.UT_FIX.getType().equals(menuTask)
                || MenuTaskEnum.CODE_FIX.getType().equals(menuTask)) {
            // These tasks must send a codeArray, because toJavaList is called on it.
            final List<String> codeArray = messageValues.getJSONArray("codeArray").toJavaList(String.class);
            generateDiffFiles(requestId, codeArray);
        }
        // the preview belongs to this question only
        resetPreviewTextDetail();
        // Returns true when the agent dotted the response itself. Otherwise the generic render
        // output and the last render time are dotted.
        boolean isAgentDot = AgentService.getInstance(myProject).handleResponseDoneInfo(messageValues, requestId, menuTask, agentId);
        if (!isAgentDot) {
            DottingService.getInstance(myProject).updateChatRenderOutput(requestId, messageValues);
            DottingService.getInstance(myProject).updateChatLastRenderTime(requestId,
                    messageValues.getLongValue("lastRenderTime"));
        }
    }

    /**
     * A blank agent id falls back to the one stored on the project's manager.
     */
    private String getAgentId(String agentId) {
        if (StringUtils.isEmpty(agentId)) {
            return ChatMessageManager.getInstance(myProject).getMyAgentId();
        } else {
            return agentId;
        }
    }

    /**
     * Appends one stage per status to the list it is given (creating a new list when it is null)
     * and posts the stages as an answer update for the task. A null task or no statuses returns
     * the list unchanged and posts nothing.
     */
    public List<Stage> updateStage(List<Stage> stages, MenuTaskEnum task, GenerateStatusEnum... enums) {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        if (task == null || enums == null || enums.length == 0) {
            return stages;
        }
        for (final GenerateStatusEnum status : enums) {
            stages.add(new Stage(status.getDesc()));
        }
        ChatMessage chatMessage = ChatMessage.builder().type(ChatMessagePostType.ADD_RESPONSE.getType())
                .menuTask(task.getType()).stages(stages).build();
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        return stages;
    }

    /**
     * Returns null when no webview message has been saved yet or when moduleInfo is missing or not
     * an object.
     */
    public JSONObject getModuleInfo() {
        try {
            return jsonObjectFromWebview.getJSONObject("moduleInfo");
        } catch (final Exception e) {
            return null;
        }
    }

    public JSONArray getQuestion() {
        try {
            return jsonObjectFromWebview.getJSONArray("question");
        } catch (final Exception e) {
            return null;
        }
    }

    public JSONArray getValue() {
        try {
            return jsonObjectFromWebview.getJSONArray("value");
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * True only when moduleInfo holds exactly one global context whose isCaseCardTrigger is true.
     * A missing or null flag throws on unboxing and gives false.
     */
    public boolean isCaseCardTrigger() {
        try {
            final JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            final JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            if (globalContextList == null || globalContextList.size() != 1) {
                return false;
            }
            final JSONObject contextObj = globalContextList.getJSONObject(0);
            final boolean isCaseCardTrigger = contextObj.getBoolean("isCaseCardTrigger");
            return isCaseCardTrigger;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Makes the codebase response the last one and its message the last message, so the ending
     * steps of startInStream have something to finish. It then posts the first codebase stage to
     * the webview.
     */
    private void prepareCodebaseSecondMessage(ChatInStreamParameters chatInStreamParameters,
                                              ChatStreamResponse chatStreamResponse, String text, String questionText, String agentId,
                                              String modelId, boolean isInline) {
        chatInStreamParameters.lastResponse = chatStreamResponse;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setInline(isInline);
        chatMessage.setQuestion(text);
        chatInStreamParameters.lastestChatMessage = chatMessage;
        chatInStreamParameters.lastestChatMessage.setValue(questionText);
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        Stage stage = new Stage();
        stage.setStages(new ArrayList<>());
        stage.setValue(I18nBundle.message("codebase.first.stage"));
        List<Stage> stageList = new ArrayList<>();
        stageList.add(stage);
        chatMessage.setStages(stageList);
        chatMessage.setModuleInfo(getModuleInfo());
        chatMessage.setQuestion(getValue());
        chatMessage.setTotalTokens(chatStreamResponse.getTotalTokens());
        chatMessage.setAgentId(agentId);
        chatMessage.setModelId(modelId);
        chatMessage.setResponseMessageId(chatStreamResponse.getResponseMessageId());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    public ChatInStreamParameters getLastChatInStreamParameters() {
        return lastChatInStreamParameters;
    }

    public void setLastChatInStreamParameters(ChatInStreamParameters lastChatInStreamParameters) {
        this.lastChatInStreamParameters = lastChatInStreamParameters;
    }

    public boolean isHasJdkUpgrade() {
        return hasJdkUpgrade;
    }

    public void setHasJdkUpgrade(boolean hasJdkUpgrade) {
        this.hasJdkUpgrade = hasJdkUpgrade;
    }
}
