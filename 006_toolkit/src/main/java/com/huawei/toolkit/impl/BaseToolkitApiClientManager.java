/*
 * Hands out API clients for plain Toolkit use. Every SDK client request goes to the
 * SDKClientService singleton with this manager's report format attached. OBS clients come from
 * OBSClientService. SSE clients are built fresh on each call. The manager holds only the report
 * format and caches nothing itself.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.service.OBSClientService;
import com.huawei.toolkit.service.SDKClientService;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.region.Region;
import com.obs.services.ObsClient;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * @description: ToolkitApiClientManager 的基本实现
 */
@ApiStatus.Internal
public class BaseToolkitApiClientManager implements ToolkitApiClientManager {
    
    private final String apiReportFormat; // API调用发送teleMetry的上报Format
    
    public BaseToolkitApiClientManager(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
    }
    
    @Override
    public ClientApi getClientWithCredential(String endpoint, CredentialType credentialType) {
        // The stored report format is passed along, so clients from this manager report their API
        // calls under it.
        return SDKClientService.getInstance().getClientWithCredential(endpoint, credentialType, apiReportFormat);
    }
    
    @Override
    public ClientApi getClientWithCredential(Region region, CredentialType credentialType) {
        // The Region overload reduces to the region's endpoint string. For the same endpoint it
        // yields the same result as the String overload.
        return SDKClientService.getInstance().getClientWithCredential(region.getEndpoint(), credentialType, apiReportFormat);
    }
    
    @Override
    public ClientApi getClient(String endpoint) {
        // The plain variant passes no credential type; only the endpoint and report format reach
        // the service.
        return SDKClientService.getInstance().getClient(endpoint, apiReportFormat);
    }
    
    @Override
    public ClientApi getClient(Region region) {
        return SDKClientService.getInstance().getClient(region.getEndpoint(), apiReportFormat);
    }
    
    @Override
    public ObsClient getObsClient(String endPoint) {
        // The service returns an Optional, and an empty one becomes null here. Callers must
        // null-check the result.
        return OBSClientService.getInstance().getObsClient(endPoint).orElse(null);
    }
    
    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url) {
        // A new SseClient is built on every call; nothing is cached, so each caller owns its
        // client.
        return new SseClient(method, url);
    }
    
    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        // The timeout is handed unchanged to SseClient. This overload differs from the
        // two-argument one only by that value.
        return new SseClient(method, url, requestTimeout);
    }
    
    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout,
        @NotNull int readTimeout) {
        // Both the request and read timeouts are passed straight through in that order.
        return new SseClient(method, url, requestTimeout, readTimeout);
    }
}
