/*
 * Provides the shared behaviour of the built-in agent tools. It keeps a registry with one instance
 * per CodeAgentToolTypeEnum constant, turns a tool call and its output into an AgentToolResult,
 * records accepted executions for dotting, and sends a tool's output back to the model. Subclasses
 * implement execute; by default getPermissions and preview do nothing, isDefaultExecute answers
 * TRUE and shouldDot answers FALSE. sendExeResult folds the new result into the request's first
 * tool_result entry and hands the serialised request to CodeAgentService.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolTypeEnum;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * codeagent absTool集合
 *
 */
public abstract class CodeAgentBaseToolAbs implements ICodeAgentBaseTool {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentBaseToolAbs.class);

    /**
     * Filled once in the static block, so one instance per tool is shared by every caller. A class
     * that fails to construct is logged and left out, and a lookup for its name then returns null.
     */
    public static Map<String, CodeAgentBaseToolAbs> Tool_MAP = new HashMap<>();

    static {
        for (CodeAgentToolTypeEnum codeAgentToolTypeEnum : CodeAgentToolTypeEnum.values()) {
            try {
                // Reflection needs a no-argument constructor on each tool class.
                Tool_MAP.put(codeAgentToolTypeEnum.getToolName(),
                        (CodeAgentBaseToolAbs) codeAgentToolTypeEnum.getClazz().getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                log.error("CodeAgentBaseTool execute error : {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project,
                         RequestDottingInfoBuilder requestDottingInfo) {
    }

    @Override
    public abstract String execute(JSONObject messageObj, Project project, JSONObject toolResult);

    /**
     * agent工具调用后结果的组装
     *
     * @param toolResult    模型调用工具后返回的参数json
     * @param result        工具计算结果
     * @return AgentToolResult
     */
    public AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String result) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(result);
        // Only a status of exactly ok maps to APPROVE; a missing or different status gives REJECT.
        agentToolResult.setStatus(Objects.equals(toolResult.getString("status"), "ok")
                ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
        agentToolResult.setFeedback(toolResult.getString("feedback"));
        agentToolResult.setToolCallId(toolResult.getString("id"));
        agentToolResult.setIsNewClient(Boolean.TRUE);
        return agentToolResult;
    }

    @Override
    public void dotSave(JSONObject data, String saveContent, @NotNull Project project, boolean isDiffContent) {
        // Recording is skipped when shouldDot returns TRUE; with the default FALSE, every call is
        // recorded.
        if (shouldDot()) {
            return;
        }
        String requestId = data.getString("requestId");
        // The anonymous subclass fills toolType from the message's type field when it is
        // constructed.
        HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {
            {
                put("toolType", data.getString("type"));
            }
        };
        // The codebase context entry is added only when codebase search is enabled for the
        // project.
        if (CodeBaseService.getInstance().checkCodebaseSearchEnable(project)) {
            extraParams.put("contexts", JSONArray.parseArray("[{\"count\":1,\"type\":\"codebase\"}]"));
        }
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(requestId)
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .acceptType(AcceptType.EXECUTE.name())
                .acceptLines(DottingUtil.getReplaceContentLine(saveContent, isDiffContent))
                .acceptContent(saveContent)
                .extraParams(JSON.toJSONString(extraParams))
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * 发送本地脚本执行结果给模型
     *
     * @param project       项目实例
     * @param toolResult    模型调用工具后返回的参数json
     * @param excResult     工具计算结果
     * @param requestBody   requestBody
     */
    protected void sendExeResult(Project project, JSONObject toolResult, String excResult, JSONObject requestBody) {
        JSONArray objects = new JSONArray();
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(excResult);
        // Status is always APPROVE here, whatever toolResult holds, unlike in
        // buildAgentToolExcResult.
        agentToolResult.setStatus(StatusEnum.APPROVE.getStatus());
        agentToolResult.setFeedback(toolResult.getString("feedback"));
        agentToolResult.setToolCallId(toolResult.getString("id"));
        agentToolResult.setIsNewClient(Boolean.TRUE);
        objects.add(agentToolResult);

        // The request is serialised only after initToolResult has stored the result in it.
        initToolResult(requestBody, objects);
        CodeAgentService.getInstance(project).sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Copies the result onto the request's first tool_result entry, drops any further entries and
     * stores taskParameters back as a JSON string. With an empty list or a null first entry, the
     * request is sent on unchanged and without the result.
     */
    private void initToolResult(JSONObject requestBody, JSONArray objects) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        toolResult.put("result",objects.getJSONObject(0).getString("result"));
        taskJsonObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
    }

    protected Boolean shouldDot() {
        return Boolean.FALSE;
    }

    /**
     * BashExecutionTool overrides this with FALSE; its execute returns an empty string and sends
     * the result itself.
     */
    public Boolean isDefaultExecute() {
        return Boolean.TRUE;
    }

}
