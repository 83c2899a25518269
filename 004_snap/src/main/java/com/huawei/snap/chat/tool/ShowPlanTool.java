/*
 * Answers a plan-display tool call by rewriting the tool results already in the incoming message
 * and sending the request body on to the model. execute marks the project's ChatMessageManager as
 * handling a tool, converts each result's status, copies the mode and preview settings from the
 * outer message into the request body, then calls sendModelRequest.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.StatusEnum;
import com.intellij.openapi.project.Project;

public class ShowPlanTool implements BashTool {
    private final Project project;

    public ShowPlanTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject contextJson, Project project) {

    }

    @Override
    public void execute(JSONObject message, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = message.getJSONObject("requestBody");
        boolean diffViewPreview = message.getBoolean("diffViewPreview");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        // Entries are changed in place: a status of exactly "ok" becomes APPROVE, any other or
        // absent status becomes REJECT, and entries that are not JSON objects pass through
        // untouched.
        toolResultList.forEach(r -> {
            if (r instanceof JSONObject) {
                JSONObject result = (JSONObject) r;
                String status = result.getString("status");
                result.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
                result.put("result", "");
            }
        });
        taskParameters.put("tool_result", toolResultList);
        requestBody.put("currentMode", message.getString("currentMode"));
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("diffViewPreview", diffViewPreview);

        sendModelRequest(project, requestBody.toJSONString());
    }

    @Override
    public void rollback() {

    }
}
