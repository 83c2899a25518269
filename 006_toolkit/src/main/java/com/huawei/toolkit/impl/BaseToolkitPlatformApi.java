/*
 * Entry point to the platform API for the non-HCS build. It stores one report format and passes it
 * to each API client manager it creates. The login manager is picked by the compile-time HCS flag.
 * The IDE manager is the shared singleton.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;
import com.huawei.toolkit.constants.CommonConstants;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: API 接口的基本实现
 */
@ApiStatus.Internal
public class BaseToolkitPlatformApi implements ToolkitPlatformApi {
    
    private static final Logger log = LoggerFactory.getLogger(BaseToolkitPlatformApi.class);
    
    private final String apiReportFormat; // API调用发送teleMetry的上报Format
    
    public BaseToolkitPlatformApi(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
        // The report format is logged once at construction, so each instance's target shows in the
        // log.
        log.info("BaseToolkitPlatformApi initialized for {}", apiReportFormat);
    }
    
    @Override
    public ToolkitLoginManager getLoginManager() {
        log.info("BaseToolkitLoginManager initialized for {}", this.apiReportFormat);
        // CommonConstants.IS_PLUGIN_HCS decides the type. When it is true, the call returns the
        // same BaseHcsLoginManager as getHcsLoginManager.
        return CommonConstants.IS_PLUGIN_HCS ? getHcsLoginManager() : new BaseToolkitLoginManager();
    }
    
    @Override
    public ToolkitApiClientManager getApiClientManager() {
        // A new manager is built per call; each carries this instance's report format.
        return new BaseToolkitApiClientManager(this.apiReportFormat);
    }
    
    @Override
    public ToolkitIdeManager getIdeManager() {
        // Every platform API instance returns the same IDE manager object.
        return BaseToolkitIdeManager.getInstance();
    }
    
    @Override
    public ToolkitLoginManager getHcsLoginManager() {
        // A new instance is returned on every call; it keeps no state of its own.
        return new BaseHcsLoginManager();
    }
}
