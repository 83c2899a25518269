// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrResponse: the
// knowledge repositories the user can search.
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

import java.util.ArrayList;
import java.util.List;

public class ListKrResponse {
    private boolean success;

    private List<KnowledgeRepo> data = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<KnowledgeRepo> getData() {
        return data;
    }

    public void setData(List<KnowledgeRepo> data) {
        this.data = data;
    }

    /**
     * One knowledge repository.
     */
    public static class KnowledgeRepo {
        private String id;

        private String name;

        private String description;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
