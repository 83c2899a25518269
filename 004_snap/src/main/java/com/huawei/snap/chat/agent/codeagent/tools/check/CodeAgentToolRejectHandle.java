/*
 * Handles the user refusing a tool call in CodeAgent or ask-agent mode. rejected returns true for
 * any operation other than "no", so the call proceeds. On "no" it reads the first tool_result of
 * the request's taskParameters and sets resultMsg from the tool name and the user's typed
 * feedback. It then returns false, which tells the base handler the tool was refused.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 用户拒绝回答处理
 * 
 */
public class CodeAgentToolRejectHandle extends AgentModeHandler {
    /**
     * The first %s is the tool name and the second is the user's feedback text.
     */
    private static final String REJECT_PROMPT_TEMPLATE = "Tool %s was interrupted and not executed because the user " +
            "refused to execute the tool. The user's feedback is %s. Please continue to complete the task based on the " +
            "user's feedback.";

    @Override
    protected boolean isSupport(String agentId, Project myProject) {
        // Ask agents are accepted even without an entry in agentValidationMap.
        if (AgentUtil.isAskAgent(myProject, agentId)) {
            return true;
        }
        return agentValidationMap != null && agentValidationMap.containsKey(agentId);
    }

    /**
     * 默认构造方法，初始化agentValidationMap
     */
    protected CodeAgentToolRejectHandle() {
        agentValidationMap = new HashMap<>();
        agentValidationMap.put("CodeAgent", (BiFunction<JSONObject, Project, Boolean>) this::codeAgentReject);
    }

    private boolean codeAgentReject(JSONObject jsonObject, Project myProject) {
        return rejected(jsonObject, myProject);
    }

    private boolean rejected(JSONObject messageObj, Project project) {
        // A missing operation counts as not "no", so the tool is not treated as refused.
        if (!"no".equals(messageObj.getString("operation"))) {
            return true;
        }
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // initToolResult changes requestBody in place, and the same object is stored back under
        // "requestBody".
        initToolResult(requestBody);
        messageObj.put("requestBody", requestBody);
        return false;
    }

    private void initToolResult(JSONObject requestBody) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        // With no tool_result entries, resultMsg is left as it was.
        if (ObjectUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        String toolName = toolResult.getString("name");
        // A missing feedback array, a missing "value" or a missing "input" raises an exception.
        // The catch then sends a fixed placeholder in place of the feedback, so the model still
        // learns the tool was refused.
        try {
            // 尝试解析并获取feedback的第一个元素
            JSONArray feedbackArr = toolResult.getJSONArray("feedback");
            if (feedbackArr.isEmpty()) {
                return;
            }
            // Re-serializing the first element gives a JSONObject whether the array holds a map or
            // a JSON string.
            JSONObject inputText = JSONObject.parseObject(JSON.toJSONString(feedbackArr.get(0)));
            if (Objects.isNull(inputText)) {
                return;
            }
            JSONObject valueObj = inputText.getJSONObject("value");
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, valueObj.getString("input"));
        } catch (Exception e) {
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName,
                    "Currently, the user's feedback is obtained.");
        }
    }

}
