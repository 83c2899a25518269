// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse: the body of
// GET /v3/projects.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Projects of the caller's domain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeystoneListProjectsResponse {
    @JsonProperty("projects")
    private List<ProjectResult> projects;

    @JsonProperty("links")
    private Links links;

    public List<ProjectResult> getProjects() {
        return projects;
    }

    public Links getLinks() {
        return links;
    }
}
