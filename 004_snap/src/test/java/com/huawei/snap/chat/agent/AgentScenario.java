package com.huawei.snap.chat.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.toolkit.ToolKitPlatformListener;
import com.huawei.stubs.ide.Pages;
import com.huawei.stubs.server.AgentModule;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.jcef.JBCefBrowser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.cef.callback.CefQueryCallback;

/**
 * What the agent scenarios share: a project folder with a few files opened in the IDE stand-in, a signed-in user, the
 * chat tool window open with the page recorder on its browser, and the page's messages (ask a question, execute a tool
 * call), sent to that browser's routers.
 */
public class AgentScenario {
    /** The user's account at the stand-in server (domain/user). */
    public static final String ACCOUNT = "agents-domain/dev";

    public static final String PASSWORD = "Secret#1";

    /** The user's permanent AK/SK. */
    public static final String AK = "AKAGENTS000000000000";

    public static final String SK = "skagents00000000000000000000000000000000";

    protected Path folder;

    protected Project project;

    protected PageRecorder page;

    private JBCefBrowser browser;

    private long queryId;

    protected final String chatId = UUID.randomUUID().toString();

    /**
     * Opens a project folder holding src/App.java and README.md.
     */
    protected void openProject() throws Exception {
        folder = Files.createTempDirectory("agent-project");
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/App.java"),
            "public class App {\n    int count = 1;\n\n    int next() {\n        return count + 1;\n    }\n}\n",
            StandardCharsets.UTF_8);
        Files.writeString(folder.resolve("README.md"), "Counter app: App.next gives the next count.\n",
            StandardCharsets.UTF_8);
        project = ProjectManager.getInstance().loadAndOpenProject(folder);
        // the start-up activity that connects the chat to the toolkit's request and login services
        new ToolKitPlatformListener().runActivity(project);
        // the user signs in with AK/SK, as the page's AK/SK login does
        AkSkHelper.saveAkSk(AK, SK);
        com.huawei.toolkit.service.LoginService.getInstance().setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
        com.huawei.toolkit.service.LoginService.getInstance().login(LoginType.HUAWEI_AKSK);
        long end = System.currentTimeMillis() + 20000;
        while (!LoginService.getInstance().getLogin() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        window.show();
        SwingUtilities.invokeAndWait(() -> { });
        for (Content content : window.getContentManager().getContents()) {
            browser = browser == null ? Pages.within(content.getComponent()) : browser;
        }
        page = PageRecorder.attach(browser.getCefBrowser());
        // the user agreed to the disclaimer on the page
        JSONObject agree = new JSONObject();
        agree.put("type", ChatMessageGetType.AGREE_DISCLAIMER.getType());
        send(agree.toJSONString());
    }

    /**
     * The page's message, as its window.cefQuery sends it: to the routers of the chat tool window's browser.
     */
    protected void send(String json) {
        Pages.query(browser, ++queryId, json, new CefQueryCallback() {
            @Override
            public void success(String response) {
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                throw new AssertionError("page query failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    /**
     * The page's "executeTool" message for one approved (or rejected) tool call of an agent.
     */
    protected void executeTool(String agentId, String tool, JSONObject arguments, String operation,
        String currentMode) {
        ChatMessageManager manager = ChatMessageManager.getInstance(project);
        String chat = manager.getMyChatId() == null || manager.getMyChatId().isEmpty() ? chatId : manager.getMyChatId();
        JSONObject toolResult = new JSONObject();
        toolResult.put("name", tool);
        toolResult.put("arguments", arguments);
        toolResult.put("status", operation);
        toolResult.put("id", "call_" + tool);
        toolResult.put("feedback", "");
        JSONObject taskParameters = new JSONObject();
        taskParameters.put("tool_result", List.of(toolResult));
        JSONObject requestBody = new JSONObject();
        requestBody.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        requestBody.put("agentId", agentId);
        requestBody.put("chatId", chat);
        // the page sends the user's choice as the value too (the CloudCore agent reads it there)
        requestBody.put("value", operation);
        requestBody.put("taskParameters", taskParameters);
        JSONObject message = new JSONObject();
        message.put("name", tool);
        message.put("arguments", arguments);
        message.put("operation", operation);
        message.put("diffViewPreview", false);
        message.put("currentMode", currentMode);
        message.put("chatId", chat);
        message.put("responseMessageId", "response-1");
        message.put("requestBody", requestBody);
        manager.setCurrentAgentId(agentId);
        JSONObject pageMessage = new JSONObject();
        pageMessage.put("type", ChatMessageGetType.EXECUTE_TOOL.getType());
        pageMessage.put("value", message.toJSONString());
        send(pageMessage.toJSONString());
    }

    /**
     * The page's "addQuestion" message.
     */
    protected void ask(String agentId, String question, boolean agentMode) {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        message.put("value", question);
        message.put("agentId", agentId);
        message.put("chatId", chatId);
        message.put("isAgentMode", agentMode);
        message.put("currentMode", "code");
        send(message.toJSONString());
    }

    /**
     * Waits for the next agent request at the stand-in server, after {@code seen} requests.
     */
    protected static JSONObject nextRequest(int seen) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<String> requests = AgentModule.receivedRequests();
            if (requests.size() > seen) {
                return JSON.parseObject(requests.get(seen));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no agent request reached the server");
    }

    /**
     * Waits until the answer being streamed is done and its reader, which finishes its bookkeeping after posting
     * "done", has ended its background task, so the next question is not taken for a second one.
     */
    protected void awaitAnswerDone() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!(ChatMessageManager.getInstance(project).isDone() && Task.RUNNING.get() == 0)
            && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * The result of the first tool result in an agent request.
     */
    protected static String toolResultOf(JSONObject request) {
        JSONObject taskParameters = JSON.parseObject(request.getString("task_parameters"));
        JSONArray toolResults = taskParameters == null ? null : taskParameters.getJSONArray("tool_result");
        return toolResults == null || toolResults.isEmpty() ? "" : toolResults.getJSONObject(0).getString("result");
    }

    protected static JSONObject args(Object... keyValues) {
        JSONObject arguments = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        return arguments;
    }

    protected static JSONArray functionCalls(JSONObject addResponse) {
        JSONArray calls = new JSONArray();
        JSONArray output = addResponse.getJSONArray("output");
        if (output != null) {
            for (Object item : output) {
                JSONObject entry = JSON.parseObject(JSON.toJSONString(item));
                if ("function_call".equals(entry.getString("type"))) {
                    calls.add(entry);
                }
            }
        }
        return calls;
    }
}
