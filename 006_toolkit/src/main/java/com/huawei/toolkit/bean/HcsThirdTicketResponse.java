/*
 * Jackson binding for the federated-login ticket response: reads "ticket" and "provider_id",
 * ignores any other field, and leaves a field null when its key is absent.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * HCS 联邦登录的票据与身份提供商 id
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HcsThirdTicketResponse {
    @JsonProperty("ticket")
    private String ticket;

    @JsonProperty("provider_id")
    private String providerId;

    public String getTicket() {
        return ticket;
    }

    public String getProviderId() {
        return providerId;
    }
}
