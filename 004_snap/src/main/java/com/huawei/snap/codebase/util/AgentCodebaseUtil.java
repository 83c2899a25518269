/*
 * Reads codebase settings from the plugin's persisted state, a JSON string, and asks a remote
 * service whether the project's repository has been parsed. Each getter re-reads and re-parses
 * that state on every call. When the state is blank, the getters fall back to false, null, an
 * empty string or the project's Git defaults. isCodebaseParsed builds the endpoint from the
 * configured search base plus a fixed path and hands the HTTP post to sendParseStatusRequest,
 * which returns an empty string for any non-2xx reply. All of its failures become false rather
 * than exceptions.
 */
package com.huawei.snap.codebase.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCodebaseUtil {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseUtil.class);

    private static final String CODEBASE_PARSE_STATUS_PATH = "/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2";

    /**
     * Returns true when FileInfoDbUtil reports that no build is running for the project, so true
     * means idle.
     */
    public static boolean checkBuildingStatus(Project project) {
        return !FileInfoDbUtil.isBuilding(project);
    }

    /**
     * 判断插件配置的codebaseSwitch，是否为local
     */
    public static boolean isEnabled() {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isNotBlank(stateValue)) {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            // The comparison ignores case, so "local" or "LOCAL" also enable it. A missing key
            // gives null, which compares false.
            return "Local".equalsIgnoreCase(codebaseObject.getString("codebaseSwitch"));
        }
        return false;
    }

    public static String getEmbeddingUrl() {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isNotBlank(stateValue)) {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            String ollamaBaseUrl = codebaseObject.getString("ollamaBaseURL");
            // Only an empty value becomes null; a whitespace-only URL is returned as is, because
            // isEmpty rather than isBlank is used.
            return StringUtils.isEmpty(ollamaBaseUrl) ? null : ollamaBaseUrl;
        }
        return null;
    }

    public static String getApiKey() {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isNotBlank(stateValue)) {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            String apiKey = codebaseObject.getString("apiKey");
            // Unlike the other getters, this one never returns null: a missing or empty key yields
            // "".
            return StringUtils.isEmpty(apiKey) ? "" : apiKey;
        }
        return "";
    }

    public static String getModelId() {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isNotBlank(stateValue)) {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            String model = codebaseObject.getString("model");
            return StringUtils.isEmpty(model) ? null : model;
        }
        return null;
    }

    public static String getGitUrl(Project project) {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isBlank(stateValue)) {
            return GitUtils.getDefaultGitUrl(project);
        } else {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            String gitUrl = codebaseObject.getString("gitUrl");
            // A configured gitUrl wins, and both a blank state and an empty key fall back to the
            // project's default remote URL.
            return StringUtils.isEmpty(gitUrl) ? GitUtils.getDefaultGitUrl(project) : gitUrl;
        }
    }

    public static String getBranchName(Project project) {
        String stateValue = CodebaseConfigPersistentState.getInstance().stateValue;
        if (StringUtils.isBlank(stateValue)) {
            return GitUtils.getDefaultBranchName(project);
        } else {
            JSONObject codebaseObject = JSON.parseObject(stateValue);
            String branchName = codebaseObject.getString("branchName");
            // Same precedence as getGitUrl: a configured branchName first, otherwise the project's
            // default branch.
            return StringUtils.isEmpty(branchName) ? GitUtils.getDefaultBranchName(project) : branchName;
        }
    }

    /**
     * Determine whether server has been parsed
     */
    public static boolean isCodebaseParsed(Project project){
        try {
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Codebase parse status URL is not configured");
                return false;
            }

            // Plain concatenation, so the base URL is used exactly as configured before the fixed
            // path is appended.
            String url = baseUrl + CODEBASE_PARSE_STATUS_PATH;
            // Takes the project's default Git URL directly, so a gitUrl set in the plugin state
            // does not affect this check.
            String gitUrl = GitUtils.getDefaultGitUrl(project);

            JSONObject requestBody = new JSONObject();
            requestBody.put("gitUrl", gitUrl);
            requestBody.put("isFilterParsed", true);

            String response = sendParseStatusRequest(url, requestBody.toJSONString());
            if (StringUtils.isEmpty(response)) {
                log.error("Failed to get response from codebase parse status API");
                return false;
            }

            JSONObject jsonResponse = JSON.parseObject(response);
            // getBooleanValue gives false when the key is missing, so a reply without "success" is
            // treated as failure.
            boolean success = jsonResponse.getBooleanValue("success");
            if (!success) {
                log.error("Codebase parse status API returned failure: {}", response);
                return false;
            }

            // Any non-empty data array counts as parsed; its entries are not inspected.
            JSONArray data = jsonResponse.getJSONArray("data");
            if (data == null || data.isEmpty()) {
                log.warn("No data returned from codebase parse status API");
                return false;
            }

            return true;
        } catch (Exception e) {
            // JSON parse errors, I/O failures from the request and missing configuration all end
            // here as false.
            log.error("Failed to check codebase parse status", e);
            return false;
        }
    }

    /**
     * 发送解析状态请求
     * Unified use of okhttp to send http/https requests
     * @param url requests link
     * @param json data
     * @return requests result
     */
    private static String sendParseStatusRequest(String url, String json) throws IOException {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, json);
        // The content type and the current user name are added to the map that getHeaders returns
        // before the post.
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        Pair<Integer, String> pair = OkHttpUtil.postWithCode(url, headers, body);
        // Accepts a status from SUCCESS's code up to but not including MULTIPLE_CHOICES's code;
        // the body is returned only in that range.
        if (pair.getFirst() >= HttpStatusCode.SUCCESS.getCode() && pair.getFirst() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            return pair.getSecond();
        }
        log.error("Codebase parse status API returned error code: {}, message: {}", pair.getFirst(), pair.getSecond());
        // The empty string is the failure signal that isCodebaseParsed checks with isEmpty.
        return "";
    }
}
