package com.huawei.toolkit.api;

/**
 * 工具平台 API：登录、请求客户端与 IDE 管理器的入口
 */
public interface ToolkitPlatformApi {
    /**
     * 登录管理器；只提供 HCS 登录的实现沿用 HCS 登录管理器
     *
     * @return ToolkitLoginManager
     */
    default ToolkitLoginManager getLoginManager() {
        return getHcsLoginManager();
    }

    /**
     * 请求客户端管理器
     *
     * @return ToolkitApiClientManager
     */
    ToolkitApiClientManager getApiClientManager();

    /**
     * IDE 管理器
     *
     * @return ToolkitIdeManager
     */
    ToolkitIdeManager getIdeManager();

    /**
     * HCS 登录管理器
     *
     * @return ToolkitLoginManager
     */
    ToolkitLoginManager getHcsLoginManager();
}
