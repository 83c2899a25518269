/*
 * Both lookups return null for any project, so a caller gets no JSON array of servers with tools
 * and must handle null.
 */
package com.huawei.snap.chat.mcp;

import com.alibaba.fastjson.JSONArray;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server management util
 */
public class ServerManagementUtil {
    private static final Logger log = LoggerFactory.getLogger(ServerManagementUtil.class);

    public JSONArray getServerWithTools(Project project) {
        return null;
    }

    public JSONArray getServerWithToolsCodeAgent(Project project) {
        return null;
    }

}
