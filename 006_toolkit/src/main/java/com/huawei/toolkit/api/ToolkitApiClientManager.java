/*
 * Factory contract for the clients the toolkit talks through: request-builder clients with or
 * without credentials, an OBS client, and plain and HCS server-sent-event clients. Every method
 * has a default that returns null, so an implementation overrides only the clients it can build
 * and callers must handle null for the rest.
 */
package com.huawei.toolkit.api;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.sse.HcsSseClient;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.region.Region;
import com.obs.services.ObsClient;

import org.jetbrains.annotations.NotNull;

public interface ToolkitApiClientManager {
    /**
     * Endpoint and region overloads differ only in how the target is given; all four return null
     * here.
     */
    default ClientApi getClientWithCredential(String endpoint, CredentialType credentialType) {
        return null;
    }

    default ClientApi getClientWithCredential(Region region, CredentialType credentialType) {
        return null;
    }

    default ClientApi getClient(String endpoint) {
        return null;
    }

    default ClientApi getClient(Region region) {
        return null;
    }

    default ObsClient getObsClient(String endPoint) {
        return null;
    }

    default HcsClient getHcsClient(String api) {
        return null;
    }

    default HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url) {
        return null;
    }

    default HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout) {
        return null;
    }

    /**
     * Overloads add a request timeout, then a read timeout; the defaults ignore both.
     */
    default HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout, @NotNull int readTimeout) {
        return null;
    }

    default SseClient getSseClient(@NotNull String method, @NotNull String url) {
        return null;
    }

    default SseClient getSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        return null;
    }

    default SseClient getSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout,
        int readTimeout) {
        return null;
    }
}
