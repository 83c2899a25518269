// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.auth.BasicCredentials: credentials of regional
// services, scoped by an optional project id (X-Project-Id).
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;

/**
 * Regional-service credentials.
 */
public class BasicCredentials extends AbstractCredentials {
    @Override
    public BasicCredentials withAk(String ak) {
        super.withAk(ak);
        return this;
    }

    @Override
    public BasicCredentials withSk(String sk) {
        super.withSk(sk);
        return this;
    }

    @Override
    public BasicCredentials withSecurityToken(String securityToken) {
        super.withSecurityToken(securityToken);
        return this;
    }

    private String projectId;

    public BasicCredentials withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    @Override
    protected void addScopeHeaders(HttpRequest.HttpRequestBuilder builder, HttpRequest request) {
        if (projectId != null && request.getHeader("X-Project-Id") == null) {
            builder.addHeader("X-Project-Id", projectId);
        }
    }
}
