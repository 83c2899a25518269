/*
 * Hands out HCS-flavoured API clients. HcsClient is used for SDK-style calls and HcsSseClient for
 * streaming. Credentialed clients check the shared HcsToolkitLoginState and HcsThirdService for a
 * third-party token. When one exists it goes in an X-Auth-Token header; otherwise the client is
 * built from the credential type. Every HcsClient built here carries the manager's report format.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.sse.HcsSseClient;
import com.huawei.toolkit.state.HcsToolkitLoginState;

import org.apache.commons.lang3.StringUtils;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 *  HcsBaseToolkitApiClientManager的基本实现
 */
@ApiStatus.Internal
public class HcsBaseToolkitApiClientManager implements ToolkitApiClientManager {
    private final String apiReportFormat; // API调用发送teleMetry的上报Format
    
    public HcsBaseToolkitApiClientManager(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
    }
    
    @Override
    public ClientApi getClientWithCredential(String endpoint, CredentialType credentialType) {
        // Signed with the HCS login's credential; a federated login has only its token, which the request carries as
        // HcsSseClient's token mode does.
        String thirdToken = HcsToolkitLoginState.getInstance().isUseThirdFirst()
            ? HcsThirdService.getInstance().getAuthToken() : null;
        // The token counts only when it is non-empty. If isUseThirdFirst is false, the token is
        // null, so a credentialed HcsClient is built. If it is true but the token is "", the same
        // credentialed path is taken. With a non-empty token, a plain HcsClient gets the header
        // instead, and credentialType goes unused.
        return StringUtils.isEmpty(thirdToken) ? new HcsClient(endpoint, credentialType, this.apiReportFormat)
            : getHcsClient(endpoint).addHeader("X-Auth-Token", thirdToken);
    }

    @Override
    public ClientApi getClient(String endpoint) {
        // No credential is attached; this is the same client that the token branch above starts
        // from.
        return getHcsClient(endpoint);
    }

    @Override
    public HcsSseClient getSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        // The HCS SSE type is returned here, so callers using the generic method still get HCS
        // behaviour.
        return new HcsSseClient(method, url, requestTimeout);
    }

    @Override
    public HcsClient getHcsClient(String api) {
        // The argument is used as the client's endpoint, together with the stored report format.
        return new HcsClient(api, this.apiReportFormat);
    }
    
    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url) {
        // Each call builds a new client with whatever defaults HcsSseClient sets for its timeouts.
        return new HcsSseClient(method, url);
    }
    
    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        // Identical to getSseClient with a timeout; both construct the same HcsSseClient.
        return new HcsSseClient(method, url, requestTimeout);
    }
    
    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout,
        @NotNull int readTimeout) {
        // Both timeouts pass through unchanged, in request-then-read order.
        return new HcsSseClient(method, url, requestTimeout, readTimeout);
    }
}
