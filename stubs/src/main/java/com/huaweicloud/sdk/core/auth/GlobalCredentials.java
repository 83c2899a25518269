// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.auth.GlobalCredentials: credentials of global services,
// scoped by an optional domain id (X-Domain-Id).
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;

/**
 * Global-service credentials.
 */
public class GlobalCredentials extends AbstractCredentials {
    @Override
    public GlobalCredentials withAk(String ak) {
        super.withAk(ak);
        return this;
    }

    @Override
    public GlobalCredentials withSk(String sk) {
        super.withSk(sk);
        return this;
    }

    @Override
    public GlobalCredentials withSecurityToken(String securityToken) {
        super.withSecurityToken(securityToken);
        return this;
    }

    private String domainId;

    public GlobalCredentials withDomainId(String domainId) {
        this.domainId = domainId;
        return this;
    }

    public String getDomainId() {
        return domainId;
    }

    @Override
    protected void addScopeHeaders(HttpRequest.HttpRequestBuilder builder, HttpRequest request) {
        if (domainId != null && request.getHeader("X-Domain-Id") == null) {
            builder.addHeader("X-Domain-Id", domainId);
        }
    }
}
