// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.ProjectResult: one project (region scope) of a
// domain.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An IAM project.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResult {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("domain_id")
    private String domainId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDomainId() {
        return domainId;
    }
}
