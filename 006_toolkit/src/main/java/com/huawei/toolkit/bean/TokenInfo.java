/*
 * Jackson-mapped token payload holding session, user, domain and temporary key fields. When a
 * Credential object is present, the key, token and expiry getters read from it instead of the flat
 * fields, so either payload shape yields the same values.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huaweicloud.sdk.iam.v3.model.Credential;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfo {
    @JsonProperty("session_id")
    private String sessionId;

    /**
     * Reads domain_id or domainId; e.g. {"domainId":"d"} and {"domain_id":"d"} both set "d".
     */
    @JsonProperty("domain_id")
    @JsonAlias("domainId")
    private String domainId;

    @JsonProperty("user_name")
    @JsonAlias("userName")
    private String userName;

    @JsonProperty("user_id")
    @JsonAlias("userId")
    private String userId;

    /**
     * No annotation, so these bind from the JSON keys access and secret.
     */
    private String access;

    private String secret;

    @JsonProperty("security_token")
    private String securityToken;

    @JsonProperty("expires_at")
    private String expiresAt;

    /**
     * A non-empty credential overrides access, secret, securityToken and expiresAt in the getters;
     * the setters for those fields still write the flat values.
     */
    private Credential credential;

    public String getAccess() {
        return ObjectUtils.isEmpty(credential)? access : credential.getAccess();
    }

    public String getSecret() {
        return ObjectUtils.isEmpty(credential)? secret : credential.getSecret();
    }

    public String getSecurityToken() {
        return ObjectUtils.isEmpty(credential)? securityToken : credential.getSecuritytoken();
    }

    public String getExpiresAt() {
        return ObjectUtils.isEmpty(credential)? expiresAt : credential.getExpiresAt();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public Credential getCredential() {
        return credential;
    }

    /**
     * Setters carry the same names and aliases as their fields.
     */
    @JsonProperty("session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @JsonProperty("domain_id")
    @JsonAlias("domainId")
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    @JsonProperty("user_name")
    @JsonAlias("userName")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonProperty("user_id")
    @JsonAlias("userId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @JsonProperty("security_token")
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    @JsonProperty("expires_at")
    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
