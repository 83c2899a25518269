// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.QueryKnowledgeRequest:
// a knowledge search request (service address and body: query, knowledge repository ids, result count).
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

import java.util.List;

public class QueryKnowledgeRequest {
    private String baseUrl;

    private Body body;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * The JSON body.
     */
    public static class Body {
        private String query;

        private List<String> knowledgeIds;

        private int topK;

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public List<String> getKnowledgeIds() {
            return knowledgeIds;
        }

        public void setKnowledgeIds(List<String> knowledgeIds) {
            this.knowledgeIds = knowledgeIds;
        }

        public int getTopK() {
            return topK;
        }

        public void setTopK(int topK) {
            this.topK = topK;
        }
    }
}
