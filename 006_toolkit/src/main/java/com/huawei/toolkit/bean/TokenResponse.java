/*
 * Wrapper for a token reply: the TokenInfo comes from result or data, the status text from status
 * or message, and other keys are ignored.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    @JsonProperty("result")
    @JsonAlias("data")
    private TokenInfo result;

    @JsonProperty("status")
    @JsonAlias("message")
    private String status;

    public TokenInfo getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }
}
