// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.KeystoneListAuthDomainsResponse: the body of
// GET /v3/auth/domains.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Domains the caller may access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeystoneListAuthDomainsResponse {
    @JsonProperty("domains")
    private List<Domains> domains;

    public List<Domains> getDomains() {
        return domains;
    }
}
