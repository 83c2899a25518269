// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse:
// the knowledge items found for a query.
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeSearchResponse {
    private boolean success;

    private List<Knowledge> data = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Knowledge> getData() {
        return data;
    }

    public void setData(List<Knowledge> data) {
        this.data = data;
    }

    /**
     * One knowledge item.
     */
    public static class Knowledge {
        private String knowledgeId;

        private String title;

        private String content;

        private double score;

        public String getKnowledgeId() {
            return knowledgeId;
        }

        public void setKnowledgeId(String knowledgeId) {
            this.knowledgeId = knowledgeId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }
}
