// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse: the
// body of POST /v3/auth/tokens (token with expiry and user) plus the X-Subject-Token header.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An IAM user token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeystoneCreateUserTokenByPasswordResponse {
    @JsonProperty("token")
    private TokenResult token;

    @JsonProperty("X-Subject-Token")
    private String xSubjectToken;

    public TokenResult getToken() {
        return token;
    }

    public String getXSubjectToken() {
        return xSubjectToken;
    }

    public void setXSubjectToken(String xSubjectToken) {
        this.xSubjectToken = xSubjectToken;
    }

    /**
     * The token part of the body.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenResult {
        /**
         * Only expiry and user are mapped; other token fields such as methods, roles and catalog
         * are dropped by ignoreUnknown, unlike the SDK model, which maps them.
         */
        @JsonProperty("expires_at")
        private String expiresAt;

        @JsonProperty("user")
        private TokenUserResult user;

        public String getExpiresAt() {
            return expiresAt;
        }

        public TokenUserResult getUser() {
            return user;
        }
    }

    /**
     * The user the token was issued to.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenUserResult {
        @JsonProperty("id")
        private String id;

        @JsonProperty("name")
        private String name;

        @JsonProperty("domain")
        private TokenUserDomainResult domain;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public TokenUserDomainResult getDomain() {
            return domain;
        }
    }

    /**
     * The user's domain.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenUserDomainResult {
        @JsonProperty("id")
        private String id;

        @JsonProperty("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
