// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.iam.v3.model.Links: paging links of an IAM list.
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * List links.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Links {
    @JsonProperty("self")
    private String self;

    @JsonProperty("previous")
    private String previous;

    @JsonProperty("next")
    private String next;

    public String getSelf() {
        return self;
    }

    public String getPrevious() {
        return previous;
    }

    public String getNext() {
        return next;
    }
}
