package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * PlanModeResponse is the class for handling plan mode.
 * It constructs the message requestBody should be sent to AI model.
 */
public class PlanModeResponse implements BashTool {
    private final Project project;

    /**
     * Constructor for PlanModeResponse.
     *
     * @param project the current project context
     */
    public PlanModeResponse(Project project) {
        this.project = project;
    }

    /**
     * No permissions are requested by this tool.
     */
    @Override
    public void getPermissions() {
    }

    /**
     * Preview is not used for this tool.
     *
     * @param toolUse the tool use object containing parameters
     * @param params the JSON object containing tool parameters
     * @param project the current project context
     */
    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {}

    /**
     * Rollback function for this tool.
     * This tool doesn't modify files, so there is nothing to roll back.
     */
    @Override
    public void rollback() {
    }

    /**
     * Execute the plan mode response operation.
     *
     * @param messageObj the JSON object containing execution parameters
     * @param project the current project context
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        // The operation text is returned verbatim as the tool's result, always marked "success".
        String result = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");
        ToolResult toolResult = buildToolExcResult("success", result, arguments.toJSONString(),
                ToolsType.PLAN_MODE_RESPOND.getToolName());
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("tool_results", objects);
        // The save runs on a pooled thread and is not awaited. It may finish after the model
        // request below is sent.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            dotSave(messageObj, "", project, false);
        });
        sendModelRequest(project, requestBody.toJSONString());
    }
}
