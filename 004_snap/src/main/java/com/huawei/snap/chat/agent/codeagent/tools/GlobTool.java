/*
 * Deserializes the call's arguments into a GlobRequest and returns the GlobTools match output
 * synchronously as the tool result.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.GlobTools;
import com.intellij.openapi.project.Project;

public class GlobTool extends CodeAgentBaseToolAbs {
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        GlobTools globTools = new GlobTools();
        GlobTools.GlobRequest globRequest = JSON.parseObject(
                toolResult.getJSONObject("arguments").toJSONString(),
                GlobTools.GlobRequest.class);
        return globTools.glob(globRequest,project);
    }
}
