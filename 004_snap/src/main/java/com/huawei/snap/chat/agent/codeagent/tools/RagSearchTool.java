/*
 * Searches the user's knowledge bases for a model tool call, shows the hits in the chat and
 * returns them to the model. The query and optional knowledge ids come from the call's arguments,
 * and the search client comes from the project's CodeAgentService. Each hit becomes an object with
 * its id, title, content and score. The same array is both the page message value and the tool
 * result. When it is empty, the page still gets "[]" but the model gets a fixed no-result
 * sentence.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.huaweicloud.devspore.tools.jetbrains.KnowledgeRepoSearchTool;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RagSearch：在用户的知识库中检索，检索结果显示在对话中并作为工具结果发回模型
 */
public class RagSearchTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(RagSearchTool.class);

    /**
     * Returned in place of an empty array so the model gets a readable answer.
     */
    private static final String NO_RESULT = "No relevant knowledge was found in the knowledge base.";

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String query = arguments.getString("query");
        KnowledgeRepoSearchTool tool = CodeAgentService.getInstance(project).getTool();
        KnowledgeSearchResponse response = tool.search(query, knowledgeIds(arguments.get("knowledgeIds")));
        JSONArray items = new JSONArray();
        // A null data list is treated as no hits.
        if (response.getData() != null) {
            for (KnowledgeSearchResponse.Knowledge knowledge : response.getData()) {
                JSONObject item = new JSONObject();
                item.put("knowledgeId", knowledge.getKnowledgeId());
                item.put("title", knowledge.getTitle());
                item.put("content", knowledge.getContent());
                item.put("score", knowledge.getScore());
                items.add(item);
            }
        }
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.RETURN_RAG_SEARCH_RESULT.getType());
        message.put("value", items.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(message.toJSONString(), false, false);
        log.info("rag search found {} items", items.size());
        return items.isEmpty() ? NO_RESULT : items.toJSONString();
    }

    /**
     * Accepts ids in several shapes. Null gives an empty list, and a trimmed string starting with
     * "[" is parsed as a JSON array. Other strings are split on commas with blank parts dropped,
     * e.g. " a, ,b " → ["a", "b"]. Any other value, such as a JSON array, is serialized and parsed
     * again as a list of strings.
     */
    private static List<String> knowledgeIds(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("[")) {
                return JSON.parseArray(text, String.class);
            }
            return Arrays.stream(text.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        }
        return JSON.parseArray(JSON.toJSONString(value), String.class);
    }
}
