// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrRequest: a
// knowledge repository list request (service address and body).
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

public class ListKrRequest {
    private String baseUrl;

    private ListKrRequestBody body;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ListKrRequestBody getBody() {
        return body;
    }

    public void setBody(ListKrRequestBody body) {
        this.body = body;
    }
}
