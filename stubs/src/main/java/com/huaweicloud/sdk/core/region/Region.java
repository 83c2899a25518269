// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.region.Region: a region id with its endpoint.
package com.huaweicloud.sdk.core.region;

/**
 * A region and its service endpoint.
 */
public class Region {
    private final String id;

    private final String endpoint;

    public Region(String id, String endpoint) {
        this.id = id;
        this.endpoint = endpoint;
    }

    public String getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
