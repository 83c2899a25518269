/*
 * Builds the HTTP headers, trace ids and backend URLs used to call the chat and service backends.
 * Most URLs are read from EnvUtils by EnvPropertiesKey, and the other getters return fixed values.
 * Error classification reads a JSON status code out of an exception message. The public lists are
 * shared static instances that start empty.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.language.BetaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TsBotServiceUtil {
    /**
     * Mutable static lists that every caller shares. Changes made through one reference are
     * visible to all other callers.
     */
    public static final ArrayList<String> GIT_DOMAIN_KEYS = new ArrayList<>();
    public static final ArrayList<String> CODEHUB_DOMAIN_LIST = new ArrayList<>();
    public static final ArrayList<String> NETWORK_ZONE_LIST = new ArrayList<>();

    /**
     * get new traceId
     * @return trace id
     */
    public static String getNewTraceId() {
        // A fresh random UUID on every call. Removing the four hyphens turns the 36-character form
        // into a 32-character hex string.
        String traceId = UUID.randomUUID().toString();
        // 去掉UUID中的横线符号
        traceId = traceId.replaceAll("-", "");
        return traceId;
    }

    /**
     * getHeader
     * @return header
     */
    public static Map<String, String> getHeaders() {
        // Builds a new map on each call, with JSON content type and accept headers, the login
        // token and the plugin version.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("x-auth-token", LoginService.getInstance().getToken());
        headers.put("client_version", CommonUtil.getPluginVersion());
        // Runs last, so any plugin-info header that shares a name with an entry above replaces it.
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    /**
     * getHeader
     * @return header
     */
    public static Map<String, String> getHeaders(boolean isConfidential) {
        // Delegates to getHeaders(), so the isConfidential flag has no effect on the returned map.
        return getHeaders();
    }

    /**
     * getRagHeaders
     */
    public static Map<String, String> getRagHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Each RAG request gets its own new trace id.
        headers.put("x-snap-traceid", getNewTraceId());
        headers.put("agent-type",
            AgentType.RAGAGENT.getType());
        // The x-auth-token header is only added when the bundle's "token" message is non-empty. In
        // that case the header carries the bundle value, not the LoginService token that
        // getHeaders uses.
        if (!CommonBundle.message("token").isEmpty()) {
            headers.put("x-auth-token", CommonBundle.message("token"));
        }
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    /**
     * get chat backend get answer url
     * @return answer url
     */
    public static String getChatGetAnswerUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL);
    }

    public static String getChatEmbeddingsRetrievalUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_GET_EMBEDDINGS_RETRIEVAL_URL);
    }

    public static String getCodeReviewUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.CODE_REVIEW_URL);
    }

    public static String getCodeReviewFeedbackUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.CODE_REVIEW_FEEDBACK_URL);
    }

    public static String getKiaCheckUrl() {
        return "";
    }

    public static boolean isYellowZone() {
        return false;
    }

    public static String getFeedbackUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.CHAT_FEEDBACK);
    }

    public static String getFeedbackImageUrl(String fileName) {
        // Replaces every literal "file_name" placeholder in the configured URL with the given file
        // name.
        return EnvUtils.getProperty(EnvPropertiesKey.CHAT_FEEDBACK_IMAGE_URL).replace("file_name", fileName);
    }

    public static void setBetaConfigs(List<BetaConfig> betaConfigs) {
    }

    /**
     * Returns true only when the exception message is a valid JSON object whose "statusCode" reads
     * as "429". fastjson's getString turns a numeric 429 into "429", so {"statusCode":429} also
     * matches. Any other message gives false.
     */
    public static boolean isLimitedStatusCode(Throwable t) {
        String msg = t.getMessage();
        if (FastJsonUtil.isValidJsonObjectWithoutLog(msg)) {
            JSONObject jsonObj = JSON.parseObject(msg);
            String statusCode = jsonObj.getString("statusCode");
            return "429".equals(statusCode);
        } else {
            return false;
        }
    }

    /**
     * Uses the same parsing as isLimitedStatusCode but matches "401". Non-JSON messages give
     * false.
     */
    public static boolean isNotWhileList(Throwable t) {
        String msg = t.getMessage();
        if (FastJsonUtil.isValidJsonObjectWithoutLog(msg)) {
            JSONObject jsonObj = JSON.parseObject(msg);
            String statusCode = jsonObj.getString("statusCode");
            return "401".equals(statusCode);
        } else {
            return false;
        }
    }

    public static String getKnowledgeRepoManagementUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_KNOWLEDGE_REPO_MANAGEMENT_URL);
    }

    public static String getPolicyBundleUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_POLICY_BUNDLE_URL);
    }

    public static String getVoteUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_CHAT_VOTE_ANSWER_URL);
    }

    public static String getCodeHubDotUrl() {
        return "";
    }

    public static String getCodeDotUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_CODE_ACCEPT_ANSWER_URL);
    }

    public static String getMarketplaceUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.HC_MARKETPLACE_PLUGINS_URL);
    }

    public static String getJdkUpgradePortalUrl() {
        return "";
    }
    public static String getJdkUpgradeBackendUrl() {
        return "";
    }

    public static String getPromptListUrl() {
        return "";
    }

    public static String getReleaseNotesDetailUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.RELEASE_NOTES_DETAIL_URL);
    }

    public static String getPromptCenterUrl() {
        return "";
    }

    public static String getExpertisesDotUrl() {
        return "";
    }

    public static String getBuildMemoryUrl() {
        return "";
    }

    public static String getUserAgentUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.GET_USER_AGENT_URL);
    }

    public static String getExpertisesConfigUrl() {
        return "";
    }

    public static String getAgentDetailUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.AGENT_DETAIL_QUERY_URL);
    }

    public static String getExpertiseUrl() {
        return "";
    }

    public static String getCodebaseSearchUrl() {
        return EnvUtils.getProperty(EnvPropertiesKey.CODEBASE_SEARCH_URL);
    }

    public static String getMemberManagementUrl() {
        return "";
    }

    public static String getCodebaseWebUrl() {
        return "";
    }

    public static String getPutCardPromptListUrl() {
        return "";
    }

    /**
     * Returns null, not an empty string like the URL getters, so callers must check for null.
     */
    public static String getUserRoutingEnv() {
        return null;
    }

    public static boolean isValidUserRoutingEnv() {
        return true;
    }

    public static String getExpertisesAdvancedUrl() {
        return "";
    }

    public static String getRuleDetailUrl() {
        return "";
    }

    public static String getRuleCenterUrl() {
        return "";
    }

    public static String getCaseListUrl() {
        return "";
    }
}
