/*
 * Base class for checks that run before a tool executes. Subclasses fill agentValidationMap, and
 * their validation functions may set resultMsg. handle picks the function for the message's agent
 * id. When the function fails, sendResult rewrites every pending tool result with resultMsg and
 * submits the request as a new question. resultMsg is instance state shared by the validation
 * function and sendResult, and it is cleared at the start of each check.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.StatusEnum;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * 工具执行前的一道校验。按智能体id在agentValidationMap中选校验方法；校验不通过时，
 * resultMsg作为该次工具调用的结果发回模型，工具不再执行。
 */
public abstract class AgentModeHandler {
    /**
     * 智能体id -> 校验方法，返回false表示不执行工具
     */
    protected Map<String, BiFunction<JSONObject, Project, Boolean>> agentValidationMap;

    /**
     * 校验不通过时发回模型的内容
     */
    protected String resultMsg;

    /**
     * 本校验是否适用于该智能体
     *
     * @param agentId 智能体id
     * @param myProject 工程
     * @return 是否适用
     */
    protected boolean isSupport(String agentId, Project myProject) {
        // A null map means the check applies to no agent.
        return agentValidationMap != null && agentValidationMap.containsKey(agentId);
    }

    /**
     * 执行校验
     *
     * @param messageObj 工具执行消息
     * @param project 工程
     * @return true表示通过（或不适用）
     */
    public boolean handle(JSONObject messageObj, Project project) {
        // When the check does not apply, handle returns true and the tool runs normally.
        String agentId = getAgentId(messageObj);
        if (!isSupport(agentId, project)) {
            return true;
        }
        // ask智能体的agent模式与CodeAgent使用同一套校验
        BiFunction<JSONObject, Project, Boolean> validation = agentValidationMap.containsKey(agentId)
            ? agentValidationMap.get(agentId) : agentValidationMap.get(AgentUtil.COMPLEX_CODEMATE_AGENT_MODE);
        // An agent mapped to null passes.
        if (validation == null) {
            return true;
        }
        // Cleared before validating, so a message from an earlier check cannot be sent again.
        resultMsg = null;
        // A null return from the validation function counts as failure.
        if (Boolean.TRUE.equals(validation.apply(messageObj, project))) {
            return true;
        }
        // Returns false even when sendResult sends nothing because resultMsg was left empty.
        sendResult(messageObj, project);
        return false;
    }

    /**
     * 把resultMsg作为工具结果发回模型；没有resultMsg时不发送
     *
     * @param messageObj 工具执行消息
     * @param project 工程
     */
    protected void sendResult(JSONObject messageObj, Project project) {
        if (StringUtils.isEmpty(resultMsg)) {
            return;
        }
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        if (requestBody == null) {
            return;
        }
        // taskParameters is stored as a JSON string, so it is parsed here and put back as an
        // object.
        JSONObject taskParameters = JSON.parseObject(requestBody.getString("taskParameters"));
        if (taskParameters == null) {
            return;
        }
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        // Every entry gets resultMsg, whatever its tool name. With no tool_result array, an empty
        // list is sent.
        JSONArray results = new JSONArray();
        if (toolResults != null) {
            for (Object item : toolResults) {
                JSONObject toolResult = JSON.parseObject(JSON.toJSONString(item));
                AgentToolResult agentToolResult = new AgentToolResult();
                agentToolResult.setName(toolResult.getString("name"));
                agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
                agentToolResult.setResult(resultMsg);
                // An "ok" status maps to approve, and any other status, including a missing one,
                // maps to reject.
                agentToolResult.setStatus(Objects.equals(toolResult.getString("status"), "ok")
                    ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
                agentToolResult.setFeedback(toolResult.getString("feedback"));
                agentToolResult.setToolCallId(toolResult.getString("id"));
                agentToolResult.setIsNewClient(Boolean.TRUE);
                results.add(agentToolResult);
            }
        }
        ChatMessageManager.getInstance(project).setToolFlag(true);
        taskParameters.put("tool_result", results);
        requestBody.put("taskParameters", taskParameters);
        // currentMode and diffViewPreview are copied only when the message has them.
        if (messageObj.containsKey("currentMode")) {
            requestBody.put("currentMode", messageObj.getString("currentMode"));
        }
        if (messageObj.containsKey("diffViewPreview")) {
            requestBody.put("diffViewPreview", messageObj.getBoolean("diffViewPreview"));
        }
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    private static String getAgentId(JSONObject messageObj) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody == null ? null : requestBody.getString("agentId");
        // Falls back to the top-level agentId when requestBody is missing or has none.
        return StringUtils.isEmpty(agentId) ? messageObj.getString("agentId") : agentId;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
