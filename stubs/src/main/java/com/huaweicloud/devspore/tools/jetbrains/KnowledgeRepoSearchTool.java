// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.KnowledgeRepoSearchTool: knowledge
// (RAG) search through the caller's request functions. init loads the repository list once; description() gives it to
// the model; search asks the knowledge service for the given repositories.
package com.huaweicloud.devspore.tools.jetbrains;

import com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrResponse;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.QueryKnowledgeRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class KnowledgeRepoSearchTool {
    private static final int DEFAULT_TOP_K = 5;

    private Function<QueryKnowledgeRequest, KnowledgeSearchResponse> queryFunction;

    private ListKrRequest listKrRequest;

    private List<ListKrResponse.KnowledgeRepo> repos = new ArrayList<>();

    public void init(Function<ListKrRequest, ListKrResponse> listFunction,
        Function<QueryKnowledgeRequest, KnowledgeSearchResponse> queryFunction, ListKrRequest listKrRequest) {
        this.queryFunction = queryFunction;
        this.listKrRequest = listKrRequest;
        ListKrResponse response = listFunction.apply(listKrRequest);
        repos = response == null || response.getData() == null ? new ArrayList<>() : response.getData();
    }

    /**
     * The knowledge repositories the model may search (id, name, description).
     */
    public List<ListKrResponse.KnowledgeRepo> description() {
        return new ArrayList<>(repos);
    }

    /**
     * Searches the given repositories (all known ones when none are given).
     */
    public KnowledgeSearchResponse search(String query, List<String> knowledgeIds) {
        if (queryFunction == null || listKrRequest == null) {
            return new KnowledgeSearchResponse();
        }
        List<String> ids = knowledgeIds == null || knowledgeIds.isEmpty() ? new ArrayList<>() : knowledgeIds;
        if (ids.isEmpty()) {
            repos.forEach(repo -> ids.add(repo.getId()));
        }
        QueryKnowledgeRequest.Body body = new QueryKnowledgeRequest.Body();
        body.setQuery(query);
        body.setKnowledgeIds(ids);
        body.setTopK(DEFAULT_TOP_K);
        QueryKnowledgeRequest request = new QueryKnowledgeRequest();
        request.setBaseUrl(listKrRequest.getBaseUrl());
        request.setBody(body);
        KnowledgeSearchResponse response = queryFunction.apply(request);
        return response == null ? new KnowledgeSearchResponse() : response;
    }
}
