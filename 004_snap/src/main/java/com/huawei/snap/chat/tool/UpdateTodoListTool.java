package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class UpdateTodoListTool implements BashTool {
    private final Project project;

    public UpdateTodoListTool(Project project) {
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
        JSONObject taskParameters = JSONObject.parseObject(requestBody.getString("taskParameters"));
        String diffViewPreview = message.getString("diffViewPreview");
        String executeSuccessValue = buildExecuteSuccessValue(message);
        JSONArray toolResultArray = taskParameters.getJSONArray("tool_result");
        // With no stored results the method returns before sending anything, though the tool flag
        // has already been set.
        if (toolResultArray.isEmpty()) {
            return;
        }
        // Only the first entry is used: it is reparsed from its string form into a separate
        // object, and any further entries are dropped when the array is replaced.
        JSONObject toolResult = JSONObject.parseObject(toolResultArray.get(0).toString());
        AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, executeSuccessValue);
        JSONArray objects = new JSONArray();
        objects.add(agentToolResult);
        requestBody.put("diffViewPreview", diffViewPreview);
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("currentMode", message.getString("currentMode"));
        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", executeSuccessValue);
        }
        // dotSave runs in the background, so sending the request does not wait for it.
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> this.dotSave(message, "", project, false));
        sendModelRequest(project, requestBody.toJSONString());
    }

    @Override
    public void rollback() {

    }
}
