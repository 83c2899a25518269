/*
 * Builds the reply to a mode-switch tool call and forwards it to the model. execute reads the new
 * mode, old mode and reason from the task parameters and turns them into a single feedback result.
 * It stores that result in two places in the request body, sets the current mode to the new one
 * and sends the body with sendModelRequest.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SwitchModeTool implements BashTool {
    private final Project project;

    /**
     * Returns a new instance on every call; nothing is cached per project.
     */
    public static SwitchModeTool getInstance(@NotNull Project project) {
        return new SwitchModeTool(project);
    }

    public SwitchModeTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject message, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = message.getJSONObject("requestBody");
        String diffViewPreview = message.getString("diffViewPreview");
        JSONObject taskParameters = JSONObject.parseObject(requestBody.getString("taskParameters"));
        String newMode = taskParameters.getString("new_mode");
        String oldMode = taskParameters.getString("old_mode");
        JSONObject result = new JSONObject();
        JSONObject arguments = new JSONObject();
        String reason = taskParameters.getString("reason");
        String feedback;
        // Equal modes give feedback such as "Already in B mode."; otherwise old A, new B and
        // reason R give "Successfully switched from A mode to B mode because R".
        if (newMode.equals(oldMode)) {
            feedback = "Already in " + newMode + " mode.";
        } else {
            feedback = "Successfully switched from " + oldMode + " mode to " + newMode + " mode because " + reason;
        }
        result.put("feedback", feedback);
        result.put("name", ToolsType.SWITCH_MODE.getToolName());
        result.put("mode", newMode);
        arguments.put("reason", reason);
        arguments.put("mode", newMode);
        JSONArray objects = new JSONArray();
        result.put("arguments", arguments);
        objects.add(result);
        // The same one-element array is stored as tool_results on the body and as tool_result on
        // the task parameters.
        requestBody.put("tool_results", objects);
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("currentMode", newMode);
        requestBody.put("diffViewPreview", diffViewPreview);

        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(message));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }
}
