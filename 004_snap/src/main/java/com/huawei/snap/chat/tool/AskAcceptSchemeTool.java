/*
 * Answers ask_accept_scheme with one of two fixed sentences and leaves the round trip to the model
 * to AgentToolResultSender.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

/**
 * ask_accept_scheme：请用户确认模型给出的方案，把用户的选择（及tool_result中的反馈）发回模型
 */
public class AskAcceptSchemeTool implements BashTool {
    private static final String ACCEPTED = "The user accepted the scheme.";

    private static final String NOT_ACCEPTED = "The user did not accept the scheme.";

    private final Project project;

    public AskAcceptSchemeTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        // Only an operation of "no" in any case means rejection; a missing operation counts as
        // accepted.
        boolean accepted = !"no".equalsIgnoreCase(messageObj.getString("operation"));
        AgentToolResultSender.execute(this, messageObj, project, ToolsType.ASK_ACCEPT_SCHEME.getToolName(),
            arguments -> accepted ? ACCEPTED : NOT_ACCEPTED);
    }
}
