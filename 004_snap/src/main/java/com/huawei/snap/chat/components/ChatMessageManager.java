package com.huawei.snap.chat.components;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.intellij.openapi.project.Project;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天消息管理类
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private static final String RELATED_QUESTION_DOT_FLAG = "acceptionQuestion";

    private static final String PUT_CARD_DOT_FLAG = "putCardName";

    private static final int MIN_ANSWER_LENGTH = 2;

    private boolean toolFlag = false;
    public static final String DONE_FLAG = "[DONE]";
    /**
     * Regex character class matching any of < > : " / \ | ? *. The Java literal "\\\\" reaches the
     * regex as \\, which matches one backslash.
     */
    private static final String INVALID_CHARACTERS = "[<>:\"/\\\\|?*]";
    /**
     * Static, so all managers share one generator.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private ShowComplainInterfaceDialog showComplainInterfaceDialog;
    private static final ConcurrentHashMap<Project, ChatMessageManager> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();
    private Project myProject;

    public int maxContentFileSize = 20000;
    public int maxTruncateLength = 16000;

    public String currentSelectModelId = "";

    private Call call;

    private ChatToolLocalWindowPanel chatToolWindowPanel;

    private CefBrowser cefBrowser;

    private String myChatId = "";

    private String answerId = "";

    private String myAgentId = "";

    private String myModelId = "";

    private String myTaskSource = "";

    private String myTask = "";
    private long triggerTime = 0;

    private boolean done = true;

    private boolean init = false;

    private boolean refreshing = false;

    private boolean isSlash = false;

    private int attempt = 1;

    private boolean enterFromWebView = false;


    private String currentAgentId = "";

    private TextDetail previewTextDetail;

    private String actionQuestion;

    private String messageToChat;

    private String messageToServer;
    private ShowWebDialog showWebDialog;

    private boolean questionResult;

    private String extensionId;

    private String extensionVersion;

    public String preParams;
    public String postParams;

    private boolean hasReviewTask;

    private JSONObject jsonObjectFromWebview;

    private boolean syncQuestionResultByAnswer;

    /**
     * One worker thread and an unbounded queue, so submitted tasks run one at a time in submission
     * order and are never rejected for lack of room.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue());

    private String taskType = "";

    private ChatInStreamParameters lastChatInStreamParameters = null;

    private boolean hasJdkUpgrade = false;

    /**
     * Private, so the only way to get a manager is through getInstance.
     */
    private ChatMessageManager(@NotNull Project project) {
        myProject = project;
    }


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
        // computeIfAbsent creates at most one manager per project, even when callers race. The map
        // is static and entries are never removed here, so each manager lives as long as the map
        // holds its project.
        ChatMessageManager instance =
                INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, key -> new ChatMessageManager(project));
        INSTANCE_MAP_BY_PROJECT.put(project, instance);
        return instance;
    }

}
