/*
 * getInstance looks this service up from the project's service container; the constructor and
 * loadServers accept a project but store nothing, and dispose releases nothing.
 */
package com.huawei.snap.chat.mcp.service;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

/**
 * MCP server config service
 */
public class McpProjectService implements Disposable {
    public McpProjectService(Project project) {
    }

    public void loadServers(Project project) {
    }

    public static McpProjectService getInstance(Project project) {
        return project.getService(McpProjectService.class);
    }

    @Override
    public void dispose() {

    }

}
