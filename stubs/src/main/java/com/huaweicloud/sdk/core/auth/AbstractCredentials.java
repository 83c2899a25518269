// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.auth.AbstractCredentials: AK, SK and security token,
// and the step that adds the token header and the AK/SK signature to a request.
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;

import java.util.concurrent.CompletableFuture;

/**
 * Credentials used to sign requests. Subclasses narrow the fluent setters' return type.
 */
public abstract class AbstractCredentials {
    public static final String X_SECURITY_TOKEN = "X-Security-Token";

    private String ak;

    private String sk;

    private String securityToken;

    public String getAk() {
        return ak;
    }

    public String getSk() {
        return sk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public AbstractCredentials withAk(String ak) {
        this.ak = ak;
        return this;
    }

    public AbstractCredentials withSk(String sk) {
        this.sk = sk;
        return this;
    }

    public AbstractCredentials withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    /**
     * Headers this credential type adds before signing (domain or project id).
     */
    protected abstract void addScopeHeaders(HttpRequest.HttpRequestBuilder builder, HttpRequest request);

    /**
     * Adds the security token and scope headers, then the AK/SK signature.
     *
     * @param httpRequest the request to sign
     * @param httpClient the client that will send it
     * @return the signed request
     */
    public CompletableFuture<HttpRequest> processAuthRequest(HttpRequest httpRequest, DefaultHttpClient httpClient) {
        HttpRequest.HttpRequestBuilder builder = httpRequest.builder();
        if (securityToken != null && !securityToken.isEmpty()) {
            builder.addHeader(X_SECURITY_TOKEN, securityToken);
        }
        addScopeHeaders(builder, httpRequest);
        HttpRequest unsigned = builder.build();
        builder.addHeaders(AKSKSigner.sign(unsigned, this));
        return CompletableFuture.completedFuture(builder.build());
    }
}
