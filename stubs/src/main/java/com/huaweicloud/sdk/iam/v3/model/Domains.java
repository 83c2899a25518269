// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.Domains: one account (domain) IAM lists.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An IAM domain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Domains {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("enabled")
    private Boolean enabled;

    @JsonProperty("description")
    private String description;

    public Domains withName(String name) {
        this.name = name;
        return this;
    }

    public Domains withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Only JSON binding fills id here, since this stub has no withId or setId, unlike the SDK
     * model, which has both.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }
}
