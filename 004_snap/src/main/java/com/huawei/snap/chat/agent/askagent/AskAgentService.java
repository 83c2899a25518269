/*
 * Per-project service holding two mutable flags, agent mode and a tool-result flag, and building
 * the parameter map sent with agent-mode chat requests. updateAgentMode reads the mode from an
 * incoming message, and AgentUtil.isAskAgent consults it. buildAgentModeParameters copies selected
 * keys from the frontend values, rewrites tool results according to the tool flag, and then adds
 * environment details and codebase-search settings. parseCodeAgentOutPut post-processes model
 * output in place, stamping each item with the prompt token count and pulling the response text
 * out of plan-mode replies.
 */
package com.huawei.snap.chat.agent.askagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.FileContextUtil;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskAgentService {
    private static final Logger log = LoggerFactory.getLogger(AskAgentService.class);
    Project project;
    private static final String MODE_AEGNT_CHAT = "agent-chat";
    private static final String IS_AGENT_MODE = "isAgentMode";

    // 是否是第一次执行工具
    private boolean toolFlag = false;

    // 是否是agent模式
    private boolean isAgentMode = false;

    public AskAgentService(Project project) {
        this.project = project;
    }

    /**
     * The IntelliJ platform keeps one service instance per project, so both flags are shared by
     * every caller in that project.
     */
    public static AskAgentService getInstance(Project project) {
        return project.getService(AskAgentService.class);
    }


    public Long getAlwaysRulesLength() {
        return ChatMessageUtil.getAlwaysRulesLength(project);
    }

    /**
     * A message without the key leaves the current mode as it is; only an explicit true or false
     * changes it.
     */
    public void updateAgentMode(@NotNull JSONObject jsonObjectMessage) {
        // 是否是agent模式
        Boolean isAgentMode = jsonObjectMessage.getBoolean(IS_AGENT_MODE);
        if (Objects.nonNull(isAgentMode)) {
            this.isAgentMode = jsonObjectMessage.getBooleanValue(IS_AGENT_MODE);
        }
    }

    /**
     * Each output item is mutated in place; nothing is returned.
     */
    public void parseCodeAgentOutPut(ChatStreamResponse chatStreamResponse, String expectChatMessageContent) {
        List<ModelOutPut> outputs = chatStreamResponse.getOutput();
        if (CollectionUtils.isEmpty(outputs)) {
            return;
        }
        for (ModelOutPut output : outputs) {
            JSONObject arguments = output.getArguments();
            Map<String, String> map = new HashMap<>();
            if (Objects.isNull(arguments)) {
                // The token count is stored as a string, e.g. 1200 becomes "1200", whether
                // arguments existed or were created here.
                map.put("prompt_token", String.valueOf(chatStreamResponse.getPromptTokens()));
                output.setArguments(JSONObject.parseObject(JSON.toJSONString(map)));
            } else {
                arguments.put("prompt_token", String.valueOf(chatStreamResponse.getPromptTokens()));
            }
            if (Objects.isNull(output) || !ToolsType.PLAN_MODE_RESPOND.getToolName().equals(output.getName())) {
                continue;
            }
            // 切分 response 数据。
            int responseStartIndex = expectChatMessageContent.contains("<response>") ?
                    expectChatMessageContent.indexOf("<response>") + "<response>".length() : 0;
            int responseEndIndex = expectChatMessageContent.contains("</response>") ?
                    expectChatMessageContent.lastIndexOf("</response>") : expectChatMessageContent.length();
            // The response is set only when an opening tag exists. For content
            // "x<response>hi</response>": start is 1 + 10 = 11, end is lastIndexOf at 13, so
            // response is "hi". Without a closing tag the text runs to the end; lastIndexOf keeps
            // any inner closing tags.
            if (responseStartIndex > 0) {
                String response = expectChatMessageContent.substring(responseStartIndex, responseEndIndex);
                output.getArguments().put("response", response);
            }
        }
    }

    /**
     * Builds a fresh map per call; projectId joins the login id and project name with "_", e.g.
     * "u1" and "demo" give "u1_demo". Some keys are renamed on the way: revisedAnswer becomes
     * revised_answer and tool_results becomes tool_result.
     */
    public Map<String, Object> buildAgentModeParameters(Map<String, Object> valueMap) {
        Map<String, Object> baseParameter = new HashMap<>();
        baseParameter.put("projectId", LoginService.getInstance().getId() + "_" + project.getName());
        baseParameter.put("project_name", project.getName());
        baseParameter.put("isNewClient", Boolean.TRUE);
        // 设置自定义的prompt
        JSONObject taskParameterMsg =  (JSONObject) valueMap.get("taskParameters");
        if (Objects.nonNull(taskParameterMsg) && taskParameterMsg.containsKey("personalPrompt")) {
            baseParameter.put("personalPrompt", taskParameterMsg.getString("personalPrompt"));
        }
        // The configured MCP servers with their tools are added on every call, even when empty of
        // keys from valueMap.
        JSONArray mcpServers = new ServerManagementUtil().getServerWithTools(project);
        baseParameter.put("mcp_servers", mcpServers);
        if (valueMap.containsKey("expert_rules")) {
            baseParameter.put("expert_rules", valueMap.get("expert_rules"));
        }

        // 根据前端传参选择是否需要增加用户真实回复 (用户通过工具回复的数据)
        if (valueMap.containsKey("revisedAnswer")) {
            baseParameter.put("revised_answer", valueMap.get("revisedAnswer"));
        }

        if (valueMap.containsKey("previous_response_id")) {
            baseParameter.put("previous_response_id", valueMap.get("previous_response_id"));
        }

        // 前端传参携带工具结果时，根据toolFlag处理工具结果
        if (valueMap.containsKey("tool_results")) {
            // Must run before initCodeAgentParameter only by order of keys; it depends on toolFlag
            // as set by setToolFlag before this call.
            agentModeToolResult(valueMap, baseParameter);
        }

        if (valueMap.containsKey("diffViewPreview")) {
            baseParameter.put("diffViewPreview", valueMap.get("diffViewPreview"));
        }

        String todoListCache = valueMap.getOrDefault("todoListCache", "").toString();
        // 构建模型调用入参
        initCodeAgentParameter(baseParameter, todoListCache);

        return baseParameter;
    }

    /**
     * Precondition: tool_results is a JSONArray. In both branches entries that are not JSONObjects
     * are dropped and kept entries are modified in place.
     */
    private void agentModeToolResult(Map<String, Object> valueMap, Map<String, Object> baseParameter) {
        // With toolFlag set, results pass through with string arguments turned into JSON objects.
        if (toolFlag) {
            JSONArray toolResults = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResult = new ArrayList<>();
            for (Object toolResultObj : toolResults) {
                // 检查是否为JSONObject类型
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    // 获取arguments字段
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        // A string that does not parse as a JSON object is left as the original
                        // string and only logged.
                        try {
                            JSONObject argumentsJson = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", argumentsJson);
                        } catch (Exception e) {
                            // 转换失败时保持原样并记录日志
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResult.add(toolResult);
                }
            }
            baseParameter.put("tool_result", agentToolResult);
        } else {
            JSONArray toolResults = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResult = new ArrayList<>();
            for (Object toolResultObj : toolResults) {
                // 检查是否为JSONObject类型
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    if (Objects.nonNull(toolResult)) {
                        // With toolFlag unset, every kept result is sent with status REJECT,
                        // overwriting any status it carried.
                        String status = StatusEnum.REJECT.name(); // 固定传拒绝状态
                        toolResult.put("status", status);
                        agentToolResult.add(toolResult);
                    }
                }
            }
            baseParameter.put("tool_result", agentToolResult);
            toolFlag = false;
        }
    }

    /**
     * File lists in the environment details are made relative to the project base path, which is
     * also sent as the working directory.
     */
    private void initCodeAgentParameter(@NotNull Map<String, Object> baseParameter, String todoListCache) {
        // 初始化环境信息
        EnvironmentDetails environmentDetails = new EnvironmentDetails();
        String rootPath = project.getBasePath();
        // 在环境信息中添加open files和visible files
        environmentDetails.setOpenFiles(FileContextUtil.calculateRelativePath(rootPath, FileContextUtil.getCurrentOpenedFilesPaths(project)));
        environmentDetails.setVisibleFiles(FileContextUtil.calculateRelativePath(rootPath, FileContextUtil.getVisibleFilesPaths(project)));
        environmentDetails.setRecentlyModifiedFiles(FileContextUtil.calculateRelativePath(rootPath, FileContextUtil.getChangedFilesPaths(project)));
        environmentDetails.setCurrentWorkingDirectory(rootPath);
        environmentDetails.setCurrentWorkingDirectoryFiles(FileContextUtil.getCurrentWorkingDirectoryFiles(project));
        // agent模式会告诉端侧当前的模式，和Ask模式区分开
        environmentDetails.setCurrentMode(isAgentMode ? MODE_AEGNT_CHAT : null);
        environmentDetails.setUpdateTodoListContent(todoListCache);
        baseParameter.put("environmentDetails", environmentDetails);
        // 添加代码库搜索相关参数
        Map<String, String> codeBaseSearchMap = new HashMap<>();
        // The index counts as enabled unless the stored codebaseSwitch is "Off" in any case, so a
        // missing switch gives "true"; with no stored state the codebaseSearch map is sent empty.
        if (Objects.nonNull(CodebaseConfigPersistentState.getInstance().stateValue)) {
            String btnStatus = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue).getString("codebaseSwitch");
            boolean codebaseIndexEnabled = !"Off".equalsIgnoreCase(btnStatus);
            codeBaseSearchMap.put("codebaseIndexEnabled", String.valueOf(codebaseIndexEnabled));
        }
        baseParameter.put("codebaseSearch", codeBaseSearchMap);
    }

    // agent-chat
    public void addExtraParams(JSONObject extra) {
        // Overwrites any existing "mode" entry in the given object.
        extra.put("mode", MODE_AEGNT_CHAT); // 告诉模型侧当前使用的是Agent模式
    }

    public boolean isToolFlag() {
        return toolFlag;
    }

    /**
     * Chooses which branch agentModeToolResult takes for the next tool_results.
     */
    public void setToolFlag(boolean toolFlag) {
        this.toolFlag = toolFlag;
    }

    public boolean isAgentMode() {
        return isAgentMode;
    }

    public void setAgentMode(boolean agentMode) {
        this.isAgentMode = agentMode;
    }
}
