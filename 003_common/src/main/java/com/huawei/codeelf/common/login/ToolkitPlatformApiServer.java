package com.huawei.codeelf.common.login;

import com.huawei.toolkit.api.ToolkitPlatformApi;

/**
 * Holds the toolkit platform API the plug-in talks to; the chat start-up sets it for each opened
 * project, the login and request services read it.
 */
public final class ToolkitPlatformApiServer {
    private static final ToolkitPlatformApiServer INSTANCE = new ToolkitPlatformApiServer();

    private volatile ToolkitPlatformApi toolkitPlatformApi;

    private ToolkitPlatformApiServer() {
    }

    public static ToolkitPlatformApiServer getInstance() {
        return INSTANCE;
    }

    public ToolkitPlatformApi getToolkitPlatformApi() {
        return toolkitPlatformApi;
    }

    public void setToolkitPlatformApi(ToolkitPlatformApi toolkitPlatformApi) {
        this.toolkitPlatformApi = toolkitPlatformApi;
    }
}
