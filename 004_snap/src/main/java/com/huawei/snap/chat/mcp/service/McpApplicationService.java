/*
 * Application-level service with no state; getInstance fetches the instance that the IntelliJ
 * application registers.
 */
package com.huawei.snap.chat.mcp.service;

import com.intellij.openapi.application.ApplicationManager;

/**
 * mcp config service
 */
public class McpApplicationService{
    public static McpApplicationService getInstance() {
        return ApplicationManager.getApplication().getService(McpApplicationService.class);
    }
}
