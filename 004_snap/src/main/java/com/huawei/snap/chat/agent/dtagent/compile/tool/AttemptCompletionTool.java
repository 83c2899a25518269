/*
 * Ends a DT-agent task when the model calls attempt_completion. The page is sent a completion
 * message with the test file path, which is derived from the persisted source file path. The
 * workflow's done handling then runs. The other tool hooks do nothing.
 */
package com.huawei.snap.chat.agent.dtagent.compile.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.openapi.project.Project;

/**
 * The attempt_completion tool: the model reports the task done; the page is told and the task
 * ends.
 */
public class AttemptCompletionTool implements BashTool {
    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project) {
    }

    @Override
    public void execute(JSONObject message, Project project) {
        // PathUtil.replacePath maps the stored source path to its test file path before it is
        // sent.
        String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
        SendMessageUtil.sendCompleteMessage(project, PathUtil.replacePath(filePath));
        Workflow.responseDoneFunction(project);
    }

    @Override
    public void rollback() {
    }
}
