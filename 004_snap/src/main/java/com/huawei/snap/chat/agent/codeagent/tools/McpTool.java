/*
 * A tool whose constructor keeps nothing from the given project and whose execute returns null for
 * any input.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(McpTool.class);

    public McpTool(Project project) {
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject arguments) {
        return null;
    }
}
