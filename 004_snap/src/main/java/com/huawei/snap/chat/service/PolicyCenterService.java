/*
 * Fetches configuration from remote policy and prompt-center endpoints and keeps the results in
 * static caches shared across projects. getPolicyBundle fetches the policy bundle,
 * initPolicyBundleData stores it, and getPolicyBundleResponse reads it lazily; the support checks
 * read flags from such a bundle. Prompt templates are cached by time and release notes by plugin
 * version, and they are pushed to or returned for the webview. The case list is cached until a
 * refresh is requested. Network and parse failures are logged and turn into null or cached values
 * rather than exceptions.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.PromptCenterCases;
import com.huawei.snap.chat.settings.ReleaseNotesPersistentState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyCenterService {
    private static final Logger log = LoggerFactory.getLogger(PolicyCenterService.class);

    /**
     * Shared by all projects; it stays null until initPolicyBundleData stores a successful fetch,
     * and a failed fetch resets it to null.
     */
    @Getter
    private static PolicyBundleResponse policyBundleResponse;
    /**
     * Last case list from getCaseList; a failed refresh leaves it unchanged.
     */
    private static PromptCenterCases cases;

    /**
     * Time of the last successful prompt list fetch; together with CACHE_PROMPTS it drives the
     * 300-second cache in getPromptList.
     */
    private static LocalDateTime SUCCESS_REFRESH_TIME;
    private static String CACHE_PROMPTS;

    public static PolicyBundleResponse getPolicyBundleResponse(Project project) {
        // A null cache triggers a synchronous fetch on every call until one succeeds, so this call
        // can block on the network.
        if (policyBundleResponse == null) {
            initPolicyBundleData(project);
        }
        return policyBundleResponse;
    }

    public static Optional<PolicyBundleResponse> initPolicyBundleData(Project project) {
        // Overwrites the cache even with null, so a failed refresh discards the bundle loaded
        // before.
        policyBundleResponse = PolicyCenterService.getPolicyBundle(project);
        return Optional.ofNullable(policyBundleResponse);
    }

    public static PolicyBundleResponse getPolicyBundle(Project project) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());

            Map<String, Object> body = new HashMap<>();
            body.put("ide", PluginInfoUtils.getIdeFullName());
            body.put("application", PluginInfoUtils.getPluginName());
            body.put("plugin_name", PluginInfoUtils.getPluginNameByVersion());
            body.put("plugin_version", PluginInfoUtils.getPluginVersion());
            // Internal builds add the login token and the user's department and zone to the
            // request.
            if (VersionUtil.isInternal()) {
                headers.put("x-auth-token", LoginService.getInstance().getToken());
                body.put("department", LoginService.getInstance().getUserDepart());
                body.put("area", TsBotServiceUtil.isYellowZone() ? "yellow" : "green");
            }
            long beginTime = System.currentTimeMillis();
            Pair<Integer, String> response = RequestService.getInstance(project).
                    applySyncPost(TsBotServiceUtil.getPolicyBundleUrl(), headers,
                            body, AgentType.PROMPT_CENTER);
            long endTime = System.currentTimeMillis();
            log.info("Time logger: get policy bundle request begin at:{}, end at:{}, cost time:{}", beginTime, endTime, endTime - beginTime);
            log.info("Get policy bundle response, url:{}, response code:{}, response:{}", TsBotServiceUtil.getPolicyBundleUrl(), response.getFirst(),
                    LogConfigUtil.getPrettyStrFromStr(response.getSecond()));
            // A status rejected by checkResponseCode returns null without parsing the body.
            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[PolicyCenterService] Check policy bundle response error");
                return null;
            }
            PolicyBundleResponse myPolicyBundleResponse = JSONObject.parseObject(response.getSecond(), PolicyBundleResponse.class);
            // The parsed bundle is passed to checkGeneralControlStatus before callers see it; this
            // method does not store it in the static cache.
            ChatMessageService.getInstance().checkGeneralControlStatus(myPolicyBundleResponse, project);
            return myPolicyBundleResponse;
        } catch (Exception e) {
            log.error("[PolicyCenterService] Get policy bundle error: {}", e.getMessage());
            return null;
        }
    }

    public static void getPromptList(@NotNull Project project) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_PROMPT_TEMPLATE_LIST.getType());

        LocalDateTime now = LocalDateTime.now();
        // Serves the cached body if the last success was at most 300 seconds ago or the routing
        // environment is not valid. E.g. a success at 10:00:00 and a call at 10:04:59 (299 s)
        // reuse it, while a call at 10:05:01 (301 s) refetches. Before any success the value sent
        // is null.
        if ((SUCCESS_REFRESH_TIME != null && Duration.between(SUCCESS_REFRESH_TIME, now).toSeconds() <= 300L) ||
                !TsBotServiceUtil.isValidUserRoutingEnv()) {
            chatMessage.setValue(CACHE_PROMPTS);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage),
                    false, false);
            return;
        }

        // The request runs on a pooled thread so the caller returns at once; the result reaches
        // the webview as a chat message.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());

                Map<String, Object> params = new HashMap<>();
                // Asks for up to 100 of the user's favourite templates, newest first.
                params.put("filter_type", "mine_favorite");
                params.put("sorting_type", "created_time");
                params.put("sorting_rule", "desc");
                params.put("offset", "0");
                params.put("limit", "100");

                if (VersionUtil.isInternal()) {
                    headers.put("depart", LoginService.getInstance().getEncodeUserDepart());
                    headers.put("x-auth-token", LoginService.getInstance().getToken());
                }

                String url = TsBotServiceUtil.getPromptListUrl();
                Pair<Integer, String> response = RequestService.getInstance(project)
                        .applySyncPost(url, headers, params,
                                AgentType.AGENT_CHAT);
                log.info("[PromptList] Response code: {}", response.getFirst());
                log.debug("[PrompList] Response body: {}",
                        JSONObject.toJSONString(JSONObject.parseObject(response.getSecond()), true));
                // On failure nothing is sent and the timestamp is not updated, so the next call
                // tries the request again.
                if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                    log.error("[PrompList] Get Prompt List error");
                    return;
                }
                chatMessage.setValue(response.getSecond());
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage),
                        false, false);
                // The timestamp and body are cached only after the message has been sent.
                SUCCESS_REFRESH_TIME = LocalDateTime.now();
                CACHE_PROMPTS = response.getSecond();
            } catch (Exception e) {
                log.error("getPromptList error: {}", e.getMessage());
            }
        });
    }

    public static ReleaseNoteDetail getReleaseNoteDetail(boolean isWebviewRequest) {
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        Map<String, ReleaseNoteDetail> releaseNoteCacheMap = ReleaseNotesPersistentState.getInstance().getReleaseNoteCacheMap();
        // Only webview requests reuse the per-version cache; other callers always refetch and
        // overwrite the cached entry for the current plugin version.
        if (isWebviewRequest && releaseNoteCacheMap != null && releaseNoteCacheMap.get(localPluginVersion) != null) {
            return releaseNoteCacheMap.get(localPluginVersion);
        }
        ReleaseNoteDetail releaseNoteDetail = new ReleaseNoteDetail();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-auth-token", LoginService.getInstance().getToken());
            headers.put("X-Language", I18nUtil.getXLanguage());
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());

            // 请求参数
            Map<String, String> params = new HashMap<>();
            params.put("local_version", localPluginVersion);
            params.put("display_mode", "simple");
            params.put("ide", PluginInfoUtils.getIdeFullName());

            String url = TsBotServiceUtil.getReleaseNotesDetailUrl();
            Pair<Integer, String> response = OkHttpUtil.getWithCode(url, headers, params);
            log.info("[ReleaseNote] Response code: {}", response.getFirst());
            log.debug("[ReleaseNote] Response body: {}",
                    JSONObject.toJSONString(JSONObject.parseObject(response.getSecond()), true));
            // A rejected status returns null, while an exception returns the empty detail created
            // above, or the parsed detail if the failure came after parsing.
            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[ReleaseNote] Get ReleaseNote Detail error");
                return null;
            }
            releaseNoteDetail = JSON.parseObject(response.getSecond(), ReleaseNoteDetail.class);
            // The description is replaced with an escaped copy taken from the raw JSON.
            releaseNoteDetail.setDescription(getDescriptionFromResponse(response.getSecond()));
            releaseNoteCacheMap.put(localPluginVersion, releaseNoteDetail);
            // Writing the map back persists the entry for the current version.
            ReleaseNotesPersistentState.getInstance().setReleaseNoteCacheMap(releaseNoteCacheMap);
        } catch (Exception e) {
            log.error("[ReleaseNote]getReleaseNote error: {}", e.getMessage());
        }
        return releaseNoteDetail;
    }

    public static PromptCenterCases getCaseList(@NotNull Project project, boolean needRefresh) {
        // Without needRefresh a cached list is returned with no request; a null cache always
        // fetches.
        if (!needRefresh && cases != null) {
            return cases;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            if (VersionUtil.isInternal()) {
                headers.put("x-auth-token", LoginService.getInstance().getToken());
            }
            Map<String, Object> body = new HashMap<>();
            // Requests the first three cases across all user relations, with no keyword, scenario,
            // tag or department filter, sorted by likes in descending order.
            body.put("offset", 0);
            body.put("limit", 3);
            Map<String, Object> filterBy = new HashMap<>() {
                {
                    put("search_keyword", "");
                    put("scenario", Collections.EMPTY_LIST);
                    put("tags", Collections.EMPTY_LIST);
                    put("departments", Collections.EMPTY_LIST);
                    put("user_relations", new ArrayList<Object>(1) {
                        {
                            add("all");
                        }
                    });
                }
            };
            body.put("filter_by", filterBy);
            Map<String, Object> sortBy = new HashMap<>() {
                {
                    put("metric", "like");
                    put("order", "desc");
                }
            };
            body.put("sort_by", new ArrayList<Object>(1) {
                {
                    add(sortBy);
                }
            });
            Pair<Integer, String> response = RequestService.getInstance(project).
                    applySyncPost(TsBotServiceUtil.getCaseListUrl(), headers,
                            body, AgentType.PROMPT_CENTER);

            log.info("Get case list response, url:{}, response code:{}, response:{}", TsBotServiceUtil.getCaseListUrl(), response.getFirst(),
                    LogConfigUtil.getPrettyStrFromStr(response.getSecond()));
            if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
                log.error("[PolicyCenterService] Check case list response error");
                // Returns null but keeps the list cached before, which later calls without
                // needRefresh still get.
                return null;
            }
            cases = JSONObject.parseObject(response.getSecond(), PromptCenterCases.class);
            return cases;
        } catch (Exception e) {
            log.error("[PolicyCenterService] Get case list error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns an empty string when the key is absent or the body does not parse as a JSON object.
     */
    private static String getDescriptionFromResponse(String response) {
        try {
            JSONObject jsonObject = JSON.parseObject(response);
            String description = jsonObject.getString("description");
            if (description == null) {
                log.error("[ReleaseNote] Parse JSON Object fail: doesn't contains key[description]");
                return "";
            }
            // escapeStringCharacters turns characters such as quotes and newlines into backslash
            // escapes.
            return StringUtil.escapeStringCharacters(description);
        } catch (Exception e) {
            log.error("[ReleaseNote] Parse JSON Object error: {}", e.getMessage());
        }
        return "";
    }

    public static boolean supportJdkUpgrade(PolicyBundleResponse response) {
        if (null == response) {
            return false;
        }

        List<LanguageInfo> jdkUpgradeLanguage = response.getJdkUpgradeLanguage();
        // Only the open flag of the first language entry decides the result.
        return !jdkUpgradeLanguage.isEmpty() && jdkUpgradeLanguage.get(0).isOpen();
    }

    public static boolean supportEditSuggestion() {
        PolicyBundleResponse response;
        // Without a cached bundle, fetches one using the default project and stores it, so this
        // call may block on the network.
        if (null == policyBundleResponse) {
            Project project = ProjectManager.getInstance().getDefaultProject();
            if (null == project) {
                return false;
            }
            Optional<PolicyBundleResponse> optionalResponse = initPolicyBundleData(project);
            if (optionalResponse.isEmpty()) {
                return false;
            }
            response = optionalResponse.get();
        } else {
            response = policyBundleResponse;
        }
        if (null == response) {
            return false;
        }

        List<LanguageInfo> editSuggestion = response.getEditSuggestion();
        // A null or empty list means unsupported; otherwise only the flag of the first entry
        // counts.
        return !ObjectUtils.isEmpty(editSuggestion) && editSuggestion.get(0).isOpen();
    }

    // 判断codebase上下文能力是否开启
    public static boolean supportCodebase(PolicyBundleResponse response) {
        if (null == response) {
            return false;
        }
        List<LanguageInfo> codebase = response.getCodebase();
        // As with edit suggestions, an empty list means off and only the open flag of the first
        // entry counts.
        return !ObjectUtils.isEmpty(codebase) && codebase.get(0).isOpen();
    }
}
