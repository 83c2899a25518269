/*
 * Sends results for tool calls that the plugin answers itself back to the model. execute marks a
 * tool as running and parses taskParameters, which arrives as a JSON string inside requestBody.
 * For each tool_result entry named toolName, it calls executor when the status is "ok" and uses ""
 * otherwise, wrapping the result with the tool's buildAgentToolExcResult. send then replaces
 * tool_result with these results, copies them to tool_results and carries over currentMode and
 * diffViewPreview. Finally it posts the body through the tool's sendModelRequest.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.intellij.openapi.project.Project;

import java.util.Objects;
import java.util.function.Function;

/**
 * 插件侧只读工具的共同流程：对taskParameters.tool_result中本工具的每一项计算结果（用户同意时），
 * 以AgentToolResult替换tool_result（并作为requestBody.tool_results）后把请求发回模型。
 */
final class AgentToolResultSender {
    private AgentToolResultSender() {
    }

    /**
     * 计算并发回工具结果
     *
     * @param tool 工具
     * @param messageObj 工具执行消息
     * @param project 工程
     * @param toolName 工具名
     * @param executor 参数 -> 结果
     */
    static void execute(BashTool tool, JSONObject messageObj, Project project, String toolName,
        Function<JSONObject, String> executor) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = JSON.parseObject(requestBody.getString("taskParameters"));
        // Without taskParameters or tool_result nothing is sent back, while the tool flag set
        // above stays set.
        if (taskParameters == null || taskParameters.getJSONArray("tool_result") == null) {
            return;
        }
        JSONArray objects = new JSONArray();
        for (Object object : taskParameters.getJSONArray("tool_result")) {
            // Serializing and re-parsing turns each entry, whatever its runtime type, into a
            // JSONObject.
            JSONObject toolResult = JSON.parseObject(JSON.toJSONString(object));
            // Entries of other tools are left out of objects, so send removes them from
            // tool_result.
            if (!Objects.equals(toolResult.getString("name"), toolName)) {
                continue;
            }
            JSONObject arguments = toolResult.getJSONObject("arguments");
            // Any status other than "ok" skips the executor and reports an empty result; missing
            // arguments become an empty object, so executors get null from its getters.
            String result = Objects.equals(toolResult.getString("status"), "ok")
                ? executor.apply(arguments == null ? new JSONObject() : arguments) : "";
            AgentToolResult agentToolResult = tool.buildAgentToolExcResult(toolResult, result);
            agentToolResult.setToolCallId(toolResult.getString("id"));
            agentToolResult.setIsNewClient(Boolean.TRUE);
            objects.add(agentToolResult);
        }
        send(tool, messageObj, project, requestBody, taskParameters, objects);
    }

    /**
     * 以给定结果替换tool_result并发回模型
     */
    static void send(BashTool tool, JSONObject messageObj, Project project, JSONObject requestBody,
        JSONObject taskParameters, JSONArray objects) {
        // taskParameters goes back as an object, no longer as the string it arrived as.
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("tool_results", objects);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("diffViewPreview", messageObj.getBooleanValue("diffViewPreview"));
        String agentId = requestBody.getString("agentId");
        // The value field is filled only for the code agent and the ask agent.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", tool.buildExecuteSuccessValue(messageObj));
        }
        tool.sendModelRequest(project, requestBody.toJSONString());
    }
}
