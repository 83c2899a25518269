package com.huawei.snap.chat.agent.dtagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The DT agent's part of the agent chat: the parameters of its requests (source file, selected
 * methods, test file, rules, fix round), its reports, and the end of its answers.
 */
@Slf4j
public class DTAgentService {
    public static final String DT_AGENT_ID = "DT-Agent";

    /**
     * Keys of a page or tool message that the DT agent passes on to its request.
     */
    private static final String[] DT_KEYS = {"dtMessage", "filePath", "fixStage", "oriTestFileContent", "menuTask"};

    private final Project project;

    /**
     * Fix text the model streamed for the current answer (V1 "<fix_dt>" answers).
     */
    @Getter
    @Setter
    private String fix = "";

    public DTAgentService(Project project) {
        this.project = project;
    }

    public static DTAgentService getInstance(@NotNull Project project) {
        return project.getService(DTAgentService.class);
    }

    /**
     * Takes the task of a tool message (its chat and source file) into the workflow state.
     */
    public static void dtAgentInit(JSONObject jsonMessage, Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        String chatId = jsonMessage.getString("chatId");
        if (StringUtils.isNotBlank(chatId)) {
            context.setSessionId(chatId);
        }
        JSONObject requestBody = jsonMessage.getJSONObject("requestBody");
        String filePath = requestBody == null ? null : requestBody.getString("filePath");
        if (StringUtils.isNotBlank(filePath)) {
            DTAgentPersistentState.getInstance(project).setFilePath(filePath);
        }
    }

    /**
     * Copies the DT-agent fields of the page's message into the request values.
     */
    public static void setDTAgentValueMap(Map<String, Object> valueMap, JSONObject jsonObjectMessage, Project project) {
        for (String key : DT_KEYS) {
            if (jsonObjectMessage.containsKey(key)) {
                valueMap.put(key, jsonObjectMessage.get(key));
            }
        }
        valueMap.put("dtSessionId", WorkFlowContext.getInstance(project).getSessionId());
    }

    /**
     * The task parameters of a DT-agent request: those of the message, completed with the task's
     * source file, selected methods, test file and rules.
     */
    public Map<String, Object> buildAgentParameters(Map<String, Object> valueMap) {
        Map<String, Object> taskParameters = new HashMap<>();
        Object fromMessage = valueMap.get("taskParameters");
        if (fromMessage instanceof Map) {
            ((Map<?, ?>) fromMessage).forEach((key, value) -> taskParameters.put(String.valueOf(key), value));
        }
        setDTAgentTaskParameters(taskParameters, valueMap, project);
        return taskParameters;
    }

    /**
     * Adds the task's source file, selected methods, test file (path and text) and rules to the
     * task parameters, keeping any already there.
     */
    public static void setDTAgentTaskParameters(Map<String, Object> taskParameters, Map<String, Object> valueMap,
            Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        String filePath = valueMap.get("filePath") instanceof String && StringUtils.isNotBlank((String) valueMap.get("filePath"))
                ? (String) valueMap.get("filePath") : state.getFilePath();
        taskParameters.putIfAbsent("filePath", filePath);
        taskParameters.putIfAbsent("language", "java");
        taskParameters.putIfAbsent("selected", state.getSelectedMethods());
        taskParameters.putIfAbsent("rules", state.getRulesConfig());
        if (valueMap.get("fixStage") != null) {
            taskParameters.putIfAbsent("fixStage", valueMap.get("fixStage"));
        }
        if (StringUtils.isNotBlank(filePath)) {
            taskParameters.putIfAbsent("source_file_code", readFile(filePath));
            String testFilePath = PathUtil.replacePath(filePath);
            taskParameters.putIfAbsent("test_FilePath", testFilePath);
            taskParameters.putIfAbsent("oriTestFileContent", readFile(testFilePath));
        }
    }

    /**
     * Adds the DT-agent figures of the task to the report of a request.
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        JSONObject dtParams = new JSONObject();
        dtParams.put("taskEndProcess", state.getTaskEndProcess());
        dtParams.put("codeGenerateCaseNums", state.getCodeGenerateCaseNums());
        dtParams.put("utAcceptedCasesCount", state.getUtAcceptedCasesCount());
        dtParams.put("fixRound", WorkFlowContext.getInstance(project).getFixRound());
        if (StringUtils.isNotBlank(requestDottingInfo.getCompileMessage())) {
            dtParams.put("compileErrorCount", requestDottingInfo.getCompileErrorCount());
        }
        extraParams.put("dtAgent", dtParams);
    }

    /**
     * Whether the DT agent takes this streamed output itself: a V1 fix answer ("<fix_dt>...") is
     * collected here instead of being run as tools.
     */
    public static boolean isDTAgentContinue(Project project, ChatMessage lastestChatMessage, boolean isStatus,
            ChatInStreamParameters chatInStreamParameters, QuestionBodyData requestBody,
            ChatStreamResponse chatStreamResponse, DiffView diffView) {
        String text = chatStreamResponse == null ? null : chatStreamResponse.getText();
        if (text != null && text.contains("<fix_dt>")) {
            getInstance(project).setFix(text);
            return true;
        }
        return false;
    }

    /**
     * The end of a DT-agent answer: a collected fix answer is written to the test file and
     * compiled again.
     */
    public void done(String agentId, String messageValue) {
        if (StringUtils.isBlank(fix)) {
            return;
        }
        String code = StringUtils.substringBetween(fix, "<fix_dt>", "</fix_dt>");
        fix = "";
        String testFilePath = PathUtil.replacePath(DTAgentPersistentState.getInstance(project).getFilePath());
        if (StringUtils.isBlank(code) || StringUtils.isBlank(testFilePath)) {
            return;
        }
        FileUtils.writeFile(new File(testFilePath), code.strip() + "\n");
        JSONObject message = new JSONObject();
        JSONObject dtMessage = new JSONObject();
        dtMessage.put("testFilePath", testFilePath);
        message.put("dtMessage", dtMessage);
        Workflow.compileGeneratorV2(message, project);
    }

    /**
     * Shows the finished DT-agent answer.
     */
    public static void dtAgentSendChatMsg(Project project, ChatMessageManager chatMessageManager,
            ChatInStreamParameters parameters) {
        if (parameters.lastestChatMessage != null) {
            parameters.lastestChatMessage.setAgentId(DT_AGENT_ID);
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
        }
    }

    /**
     * The number of test cases in the test file text the model wrote.
     */
    public static int countGenCaseNums(JSONObject messageObj, Project project, String testFileContent) {
        return AnalyzeUtil.countNumOfTestCases("java", testFileContent, project);
    }

    /**
     * Tells the page the DT-agent step is over (the user's choice was taken).
     */
    public static void sendResponseToFrontend(Project project) {
        JSONObject message = new JSONObject();
        message.put("filePath", DTAgentPersistentState.getInstance(project).getFilePath());
        SendMessageUtil.sendProcedureMessage(project, message, "response");
        ChatMessageManager.getInstance(project).setDone(true);
    }

    private static String readFile(String path) {
        try {
            File file = new File(path);
            return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            log.warn("read {} failed: {}", path, e.getMessage());
            return "";
        }
    }
}
