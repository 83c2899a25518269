/*
 * Runs a local codebase search for a model tool call and reports the hits twice: a short list to
 * the chat page and a fuller list as the tool result. The query and optional path come from the
 * call's arguments. The result count and score threshold come from the persisted codebase config
 * JSON, falling back to 10 and 5 when it is blank, cannot be parsed or has no current value. The
 * page copy of each hit holds its location and a score rounded to three decimals. The tool result
 * also carries the hit's raw text and its unrounded score.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigInfo;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebase.util.AgentCodebaseSearch;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodebaseSearch（华为云版本）：在本地代码库中检索，阈值和条数取代码库配置
 */
public class CodebaseHcTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodebaseHcTool.class);

    private static final int DEFAULT_TOPK = 10;

    private static final int DEFAULT_SCORE = 5;

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String query = arguments.getString("query");
        // A missing path becomes an empty string, so the search always gets a non-null path.
        String path = StringUtils.defaultString(arguments.getString("path"));
        int topK = DEFAULT_TOPK;
        int score = DEFAULT_SCORE;
        // Any failure while reading the settings keeps the defaults set just above.
        try {
            CodebaseConfigSettings settings = StringUtils.isBlank(CodebaseConfigPersistentState.getInstance().stateValue)
                ? null : JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue, CodebaseConfigSettings.class);
            if (settings != null) {
                topK = current(settings.getMaximum(), DEFAULT_TOPK);
                score = current(settings.getThreshold(), DEFAULT_SCORE);
            }
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using defaults", e);
        }
        // The threshold is kept on a 0–10 scale and divided by 10.0 here, so the default 5 becomes
        // 0.5 and a configured 7 becomes 0.7.
        List<CodebaseSearchResult> results = AgentCodebaseSearch.search(project, query, path, score / 10.0, topK);
        JSONArray resultArray = new JSONArray();
        JSONArray display = new JSONArray();
        for (CodebaseSearchResult result : results) {
            JSONObject payload = new JSONObject();
            payload.put("filePath", result.getFilePath());
            payload.put("startLine", result.getStartLine());
            payload.put("endLine", result.getEndLine());
            // The copy is taken before rawText is added, so the page list gets only the location
            // plus the rounded score below.
            JSONObject shown = (JSONObject) payload.clone();
            // Rounds to three decimals, e.g. 0.87654 → 876.54 → 877 → 0.877.
            shown.put("score", Math.round(result.getScore() * 1000.0) / 1000.0);
            display.add(shown);
            payload.put("rawText", result.getContent());
            JSONObject item = new JSONObject();
            item.put("score", result.getScore());
            item.put("payload", payload);
            resultArray.add(item);
        }
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        message.put("codebase_type", "Local");
        message.put("value", display.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(message.toJSONString(), false, false);
        return resultArray.toJSONString();
    }

    /**
     * Uses the entry's current value, or the default when the entry or its current value is null.
     */
    private static int current(CodebaseConfigInfo info, int defaultValue) {
        return info == null || info.getCurrent() == null ? defaultValue : info.getCurrent();
    }
}
