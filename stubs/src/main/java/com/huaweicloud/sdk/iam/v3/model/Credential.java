// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.Credential: a temporary AK/SK with its
// security token and expiry, as IAM's securitytokens call returns it.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Temporary access key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credential {
    @JsonProperty("access")
    private String access;

    @JsonProperty("secret")
    private String secret;

    @JsonProperty("securitytoken")
    private String securitytoken;

    @JsonProperty("expires_at")
    private String expiresAt;

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecuritytoken() {
        return securitytoken;
    }

    public void setSecuritytoken(String securitytoken) {
        this.securitytoken = securitytoken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }
}
