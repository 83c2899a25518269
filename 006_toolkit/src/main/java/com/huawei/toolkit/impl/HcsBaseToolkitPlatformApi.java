/*
 * Entry point to the platform API for HCS use. It stores one report format and gives it to each
 * HCS client manager it builds. It shares the IDE manager singleton with the non-HCS API. Each
 * call for an HCS login manager returns a new one.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCS 场景下 API 接口的基本实现
 */
@ApiStatus.Internal
public class HcsBaseToolkitPlatformApi implements ToolkitPlatformApi {
    
    private static final Logger log = LoggerFactory.getLogger(HcsBaseToolkitPlatformApi.class);
    /**
     * Passed on to each client manager created below, where it is attached to every HcsClient.
     */
    private final String apiReportFormat;
    
    public HcsBaseToolkitPlatformApi(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
        log.info("HcsBaseToolkitPlatformApi initialized for {}", apiReportFormat);
    }
    
    @Override
    public ToolkitApiClientManager getApiClientManager() {
        // A new manager is built per call; none is cached here.
        return new HcsBaseToolkitApiClientManager(this.apiReportFormat);
    }
    
    @Override
    public ToolkitIdeManager getIdeManager() {
        // The same object that BaseToolkitPlatformApi returns, so locale and notification groups
        // match in both modes.
        return BaseToolkitIdeManager.getInstance();
    }
    
    @Override
    public ToolkitLoginManager getHcsLoginManager() {
        // The log line shows which report format requested the HCS login manager.
        log.info("BaseHcsLoginManager initialized for {}", this.apiReportFormat);
        return new BaseHcsLoginManager();
    }
}
