/*
 * Runs a text search off the calling thread and returns an empty string at once. The grep output
 * is delivered later through sendExeResult, together with the tool call and the request body
 * captured from this message.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrepTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(GrepTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // requestBody is taken before the background task starts, so the result is tied to this
        // message's body.
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        com.huaweicloud.devspore.tools.jetbrains.GrepTool grepTool = new com.huaweicloud.devspore.tools.jetbrains.GrepTool();
        com.huaweicloud.devspore.tools.jetbrains.GrepTool.GrepRequest grepRequest = JSON.parseObject(
                toolResult.getJSONObject("arguments").toJSONString(),
                com.huaweicloud.devspore.tools.jetbrains.GrepTool.GrepRequest.class);
        // A long grep does not block the caller, which is why the result goes through
        // sendExeResult instead of the return value.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            log.info("grep tool start");
            String grepResult = grepTool.grep(grepRequest, project);
            log.info("grep tool over");
            sendExeResult(project, toolResult, grepResult, requestBody);
        });
        return "";
    }

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }
}
