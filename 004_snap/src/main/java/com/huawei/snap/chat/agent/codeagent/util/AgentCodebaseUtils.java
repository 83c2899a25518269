/*
 * Static helpers that link the chat panel to codebase building and codebase settings. Status
 * replies and saved settings go to the panel as JSON messages through the project's
 * ChatMessageManager. executeBuildMemory gathers the project's dependencies and file list and
 * posts them with the login id and token to the build-memory URL. The codebase settings live as
 * one JSON string in the application-wide CodebaseConfigPersistentState. Settings are read into
 * CodebaseConfigSettings or a default, and returnCodebaseConfig adds the git branch, git URL and
 * current cloud status before sending them.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.BuildMemory;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigInfo;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.chat.tool.DependencyTool;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能体本地构建代码库工具类
 *
 */
public class AgentCodebaseUtils {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseUtils.class);

    /**
     * 发送后端构建状态
     *
     * @param notRunning 状态，false为building
     * @param project    项目
     */
    public static void returnBuildCodebase(boolean notRunning, Project project) {
        // The panel receives {"type": <build type>, "value": notRunning}.
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_BUILD_CODEBASE.getType());
        resultObj.put("value", notRunning);
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * 发送后端清除状态
     *
     * @param notRunning 状态，false为building
     * @param project    项目
     */
    public static void returnClearCodebase(boolean notRunning, Project project) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_CLEAR_CODEBASE.getType());
        resultObj.put("value", notRunning);
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * 执行构建记忆
     *
     * @param project 项目
     */
    public static void executeBuildMemory(Project project) {
        // The body keys are snake_case. project_id joins the login id and project name, so id "u1"
        // with project "demo" gives "u1_demo".
        List<String> techStack = DependencyTool.executeTool(project);
        List<String> allFiles = FileUtils.getFilesByRelativePath(project);
        BuildMemory buildMemory = new BuildMemory();
        buildMemory.setUserId(LoginService.getInstance().getId());
        buildMemory.setProjectId(LoginService.getInstance().getId() + "_" + project.getName());
        buildMemory.setProjectName(project.getName());
        buildMemory.setFileStructure(allFiles);
        buildMemory.setTechStack(techStack);
        buildMemory.setUserToken(LoginService.getInstance().getToken());
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", buildMemory.getUserId());
        body.put("project_id", buildMemory.getProjectId());
        body.put("project_name", buildMemory.getProjectName());
        body.put("file_structure", buildMemory.getFileStructure());
        body.put("tech_stack", buildMemory.getTechStack());
        body.put("user_token", buildMemory.getUserToken());
        // The response is ignored and an IOException is only logged, so callers cannot tell that
        // the post failed.
        try {
            RequestService.getInstance(project).applySyncPost(TsBotServiceUtil.getBuildMemoryUrl(), null, body);
        } catch (IOException e) {
            log.error("buildMemory error", e);
        }
    }

    /**
     * 检查后端构建情况
     *
     * @param project 项目
     */
    public static void executeCheckBuildCodebase(Project project) {
        JSONObject result = new JSONObject();
        // A true result from checkBuildingStatus reports "success" and anything else reports
        // "building".
        String status = AgentCodebaseUtil.checkBuildingStatus(project) ? "success" : "building";
        result.put("status", status);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.RETURN_BUILD_CODEBASE_RESULT.getType());
        // The status object is serialized into the message field and the whole ChatMessage is
        // serialized again, so the panel gets nested JSON.
        chatMessage.setMessage(result.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);

    }

    /**
     * 更新CloudCodebaseStatus字段
     *
     * @param project 项目
     */
    public static void refreshCloudCodebaseStatus(Project project) {
        String stateValue = Objects.requireNonNull(CodebaseConfigPersistentState.getInstance().getState()).stateValue;
        JSONObject settingsMessage = JSONObject.parseObject(stateValue);
        CodebaseConfigSettings codebaseConfigSettings = JSONObject.toJavaObject(settingsMessage,
                CodebaseConfigSettings.class);
        // When the stored JSON yields no settings object, the defaults are sent in its place.
        if (Objects.isNull(codebaseConfigSettings)) {
            codebaseConfigSettings = CodebaseConfigSettings.getDefaultCodebaseConfigSettings();
        }
        returnCodebaseConfig(project, codebaseConfigSettings);
    }

    /**
     * 更新配置
     *
     * @param project      项目
     * @param messageValue 状态信息
     */
    public static void updateCodebaseConfig(Project project, String messageValue) {
        // An empty message is ignored, and no config reply is sent.
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }
        JSONObject data = JSONObject.parseObject(messageValue);
        String stateValue = Objects.requireNonNull(CodebaseConfigPersistentState.getInstance().getState()).stateValue;
        JSONObject settingsMessage = JSONObject.parseObject(stateValue);
        CodebaseConfigSettings codebaseConfigSettings = JSONObject.toJavaObject(settingsMessage,
                CodebaseConfigSettings.class);
        if (Objects.isNull(codebaseConfigSettings)) {
            codebaseConfigSettings = CodebaseConfigSettings.getDefaultCodebaseConfigSettings();
        }
        // Every field here is replaced from the message, so a key missing from the message sets
        // its field to null and does not keep the stored value.
        codebaseConfigSettings.setCodebaseSwitch(data.getString("codebaseSwitch"));
        codebaseConfigSettings.setThreshold(data.getObject("threshold", CodebaseConfigInfo.class));
        codebaseConfigSettings.setMaximum(data.getObject("maximum", CodebaseConfigInfo.class));
        codebaseConfigSettings.setModel(data.getString("model"));
        codebaseConfigSettings.setOllamaBaseURL(data.getString("ollamaBaseURL"));
        codebaseConfigSettings.setApiKey(data.getString("apiKey"));
        // The cloud status is recomputed from the project before saving, so any client-sent value
        // is not kept.
        codebaseConfigSettings.setCloudCodebaseStatus(String.valueOf(AgentCodebaseUtil.isCodebaseParsed(project)));
        // Saving means assigning the public field, which the platform then writes to XML. The
        // branch and git URL set afterwards in returnCodebaseConfig are sent but not saved.
        CodebaseConfigPersistentState.getInstance().stateValue = JSONObject.toJSONString(codebaseConfigSettings);
        returnCodebaseConfig(project, codebaseConfigSettings);
    }


    /**
     * 获取正保存的配置
     *
     * @param project 项目
     */
    public static void getCodebaseConfig(Project project) {
        String stateValue = Objects.requireNonNull(CodebaseConfigPersistentState.getInstance().getState()).stateValue;
        if (StringUtils.isEmpty(stateValue)) {
            getDefaultConfig(project);
            return;
        }
        JSONObject settingsMessage = JSONObject.parseObject(stateValue);
        // When Cloud is chosen but the stored cloud status is "false", the reply shows Off. Only
        // the sent copy changes, and the saved string keeps "Cloud".
        if ("Cloud".equals(settingsMessage.getString("codebaseSwitch")) &&
                Boolean.FALSE.toString().equals(settingsMessage.getString("cloudCodebaseStatus"))) {
            settingsMessage.put("codebaseSwitch", "Off");
        }
        CodebaseConfigSettings codebaseConfigSettings = JSONObject.toJavaObject(settingsMessage,
                CodebaseConfigSettings.class);
        returnCodebaseConfig(project, codebaseConfigSettings);
    }

    /**
     * 无配置获取默认配置
     *
     * @param project project
     */
    private static void getDefaultConfig(Project project) {
        CodebaseConfigSettings defaultSettings = CodebaseConfigSettings.getDefaultCodebaseConfigSettings();
        returnCodebaseConfig(project, defaultSettings);
    }

    private static void returnCodebaseConfig(Project project, CodebaseConfigSettings codebaseConfigSettings) {
        // returnCodebaseConfig overwrites the branch, git URL and cloud status on the settings
        // object it is given before sending them.
        codebaseConfigSettings.setBranchName(GitUtils.getDefaultBranchName(project));
        codebaseConfigSettings.setGitUrl(GitUtils.getDefaultGitUrl(project));
        codebaseConfigSettings.setCloudCodebaseStatus(String.valueOf(AgentCodebaseUtil.isCodebaseParsed(project)));
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.RETURN_CODEBASE_CONFIG.getType());
        chatMessage.setMessage(JSONObject.toJSONString(codebaseConfigSettings));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
}
