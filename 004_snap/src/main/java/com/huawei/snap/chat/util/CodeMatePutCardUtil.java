/*
 * Runs the prompt request on a pooled thread so the caller is not blocked. Each run ends by
 * posting one message to the chat page, carrying the fetched array or an empty one.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.request.RequestService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * put card 提示词
 *
 * Fetches the user's put-card prompt list from the prompt service and hands it to the page as
 * {@code returnPutCardPromptList}; with no service address or a failed request the page gets an empty list.
 */
public final class CodeMatePutCardUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeMatePutCardUtil.class);

    private CodeMatePutCardUtil() {
    }

    /**
     * 获取put card提示词列表
     *
     * @param project project
     */
    public static void getPutCardPromptList(@NotNull Project project) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Stays empty unless an accepted answer carries a data array.
            JSONArray prompts = new JSONArray();
            String url = TsBotServiceUtil.getPutCardPromptListUrl();
            // A logged-out user gets no request, only the empty list.
            if (StringUtils.isNotBlank(url) && LoginService.getInstance().isLogin()) {
                try {
                    Map<String, String> headers = new HashMap<>();
                    // Each call sends a fresh trace id in the header.
                    headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
                    Map<String, Object> params = new HashMap<>();
                    params.put("user_id", LoginService.getInstance().getId());
                    Pair<Integer, String> response = RequestService.getInstance(project).applySyncPost(url, headers, params, AgentType.AGENT_CHAT);
                    // Any code that checkResponseCode rejects is logged, and the list stays empty.
                    if (OkHttpUtil.checkResponseCode(response.getFirst())) {
                        JSONObject body = JSON.parseObject(response.getSecond());
                        // A null body, or one without data, keeps the empty list; otherwise the
                        // array is passed on as the service returned it.
                        JSONArray list = body == null ? null : body.getJSONArray("data");
                        if (list != null) {
                            prompts = list;
                        }
                    } else {
                        log.error("[PutCard] Failed to get put card prompts, response code: {}", response.getFirst());
                    }
                } catch (IOException | RuntimeException e) {
                    log.error("[PutCard] Failed to get put card prompts: {}", e.getMessage());
                }
            }
            JSONObject message = new JSONObject();
            message.put("type", ChatMessagePostType.RETURN_PUT_CARD_PROMPT_LIST.getType());
            message.put("value", prompts);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(message), false, false);
        });
    }
}
