/*
 * Connects an IntelliJ project to a code index manager and exposes indexing control, search-result
 * filtering and settings-page status through CodeBaseService. One CodeIndexManager per project is
 * built lazily from the first Git repository's path, URL and name plus the login identity. It is
 * cached on the project's CodeBaseIndexManager, which also holds the shared push-task state:
 * auto-update flag, file total, over-limit flag, index status and codebase id. The manager gets
 * two static callbacks, one for JSON requests and one for multipart index uploads, each returning
 * a map with a success flag and the response body. prepareCodebaseInit orders startup: set the
 * auto-update flag, count files against a 50000 limit, and only then read the indexing status.
 */
package com.huawei.snap.codebasecore.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.IndexProgress;
import com.huawei.codemate.codecore.preprocessing.xl.RelatedMethodExtractToolJava;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.http.FormDataFilePart;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;
import org.asynchttpclient.Response;
import org.asynchttpclient.request.body.multipart.InputStreamPart;
import org.asynchttpclient.request.body.multipart.Part;
import org.asynchttpclient.request.body.multipart.StringPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码库功能实现
 */
public class CodeBaseServiceImpl implements CodeBaseService {
    private static final Logger log = LoggerFactory.getLogger(CodeBaseServiceImpl.class);
    /**
     * 定义一个函数，用来发送codebase请求
     */
    private static Function<Map<String, Object>, Map<String, Object>> function = (map) -> {
        // The caller's map must carry "url", "method", "timeout" (an Integer, unboxed here) and
        // "body". The result holds "success" and "data" only when a response came back; on a null
        // response or an exception it stays empty, so callers must treat a missing "success" key
        // as failure.
        Map<String, Object> result = new HashMap<>();
        String url = (String) map.get("url");
        String method = (String) map.get("method");
        int timeout = (int) map.get("timeout");
        String requestBody = (String) map.get("body");
        // Login headers are built for the RAG agent type on every call, so each request carries
        // the identity current at call time rather than at manager construction.
        Map<String, String> headers = LoginService.getInstance().handleHeaders(null, AgentType.RAGAGENT);
        headers.put("Accept", "application/json");
        log.debug(LogConfigUtil.getRequestInfo(method, url, headers, requestBody));
        SseClient externalSseClientForChat = null;
        try {
            externalSseClientForChat = new SseClient(method.toUpperCase(Locale.ENGLISH), url, timeout);
            // The URL's query string is parsed again and handed to the client as separate
            // parameters; a URL without a query gives an empty map and nothing is added.
            LinkedHashMap<String, List<String>> queryParams = getQueryParams(url);
            if (!(ObjectUtils.isEmpty(queryParams))) {
                externalSseClientForChat.addQueryParams(queryParams);
            }
            Response response = externalSseClientForChat.withCredentialType(CredentialType.GLOBAL)
                    .addHeaders(headers).
                    withBodyAsString(requestBody).executeRequest();
            if (response != null) {
                log.debug("[codebase] response code is:{}", response.getStatusCode());
                log.debug("[codebase] response is:{}", response.getResponseBody());
                // Whatever status code OkHttpUtil.checkResponseCode rejects still stores the body
                // under "data", so callers can read the error payload alongside success=false.
                if (OkHttpUtil.checkResponseCode(response.getStatusCode())) {
                    result.put("success", true);
                } else {
                    result.put("success", false);
                }
                result.put("data", response.getResponseBody());
            }
        } catch (Exception e) {
            log.error("[codebase] request failed, {}", e.getMessage());
        } finally {
            // Closing in finally releases the client whether the request succeeded, returned null
            // or threw.
            if (externalSseClientForChat != null) {
                externalSseClientForChat.codebaseClose();
            }
        }
        return result;
    };

    /**
     * 定义一个函数，用来上传索引文件
     */
    private static Function<Map<String, Object>, Map<String, Object>> functionForUploadIndex = (map) -> {
        // The map must carry "url", "method", "timeout", "filePath" (the path sent as the filepath
        // form field), "fileName", "fileAbsPath" (the local file actually read) and "codebaseId".
        // Besides "success" and "data", this result adds the numeric HTTP status under "code"; it
        // stays empty if the file cannot be opened or the request fails.
        Map<String, Object> result = new HashMap<>();
        String url = (String) map.get("url");
        String method = (String) map.get("method");
        int timeout = (int) map.get("timeout");
        String filePath = (String) map.get("filePath");
        String fileName = (String) map.get("fileName");
        String fileAbsPath = (String) map.get("fileAbsPath");
        String codebaseId = (String) map.get("codebaseId");
        File file = new File(fileAbsPath);
        Map<String, FormDataPart<?>> fromData = new HashMap<>();
        List<Part> partsList = new ArrayList<>();
        // The stream is opened in try-with-resources around the whole request, so it stays open
        // until executeRequestForUploadIndex has returned and is closed afterwards even on
        // failure.
        try (InputStream inputStream = new FileInputStream(file)) {
            // The same three fields (file, codebase_id, filepath) are built twice, once as
            // FormDataPart entries in a map and once as multipart Part objects in a list; both are
            // passed together to withFormDataPart.
            FormDataFilePart formDataFilePart = new FormDataFilePart(inputStream, fileName);
            fromData.put("file", formDataFilePart);
            fromData.put("codebase_id", new FormDataPart(codebaseId));
            fromData.put("filepath", new FormDataPart(filePath));
            InputStreamPart filePart = new InputStreamPart("file", inputStream, fileName);
            partsList.add(filePart);
            StringPart codebaseIdPart = new StringPart("codebase_id", codebaseId);
            partsList.add(codebaseIdPart);
            StringPart filepathPart = new StringPart("filepath", filePath);
            partsList.add(filepathPart);
            Map<String, String> headers = LoginService.getInstance().handleHeaders(null, AgentType.RAGAGENT);
            headers.put("Accept", "application/json");
            headers.put("X-Sdk-Content-Sha256", "UNSIGNED-PAYLOAD");
            // Only the part list's toString is logged, not the file contents.
            log.debug(LogConfigUtil.getRequestInfo(method, url, headers, partsList.toString()));
            SseClient externalSseClientForChat = null;
            try {
                externalSseClientForChat = new SseClient(method.toUpperCase(Locale.ENGLISH), url, timeout);
                LinkedHashMap<String, List<String>> queryParams = getQueryParams(url);
                if (!(ObjectUtils.isEmpty(queryParams))) {
                    externalSseClientForChat.addQueryParams(queryParams);
                }
                HttpResponse response = externalSseClientForChat.withCredentialType(CredentialType.GLOBAL)
                        .addHeaders(headers).
                        withFormDataPart(partsList, fromData).executeRequestForUploadIndex();
                if (response != null) {
                    int httpCode = response.getStatusCode();
                    log.debug("[codebase] response code is:{}", httpCode);
                    log.debug("[codebase] response is:{}", response.getBodyAsString());
                    if (OkHttpUtil.checkResponseCode(httpCode)) {
                        result.put("success", true);
                    } else {
                        result.put("success", false);
                    }
                    result.put("code", httpCode);
                    result.put("data", response.getBodyAsString());
                }
            } catch (Exception e) {
                log.error("[codebase] request failed, {}", e.getMessage());
            } finally {
                if (externalSseClientForChat != null) {
                    externalSseClientForChat.codebaseForUploadIndexClose();
                }
            }
        } catch (Exception e) {
            log.error("[codebase] read file failed, {}", e.getMessage());
        }
        return result;
    };

    /**
     * Splits the query on "&" and each pair on the first "=" only, decoding both sides as UTF-8.
     * For "a=1&b=x%3Dy&c" the result is a=[1], b=[x=y], c=[] in that order. A repeated key keeps
     * only its last value because put replaces the earlier list. A malformed URL is logged and
     * yields an empty map.
     */
    private static LinkedHashMap<String, List<String>> getQueryParams(String urlString) {
        LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
        try {
            URL url = new URL(urlString);
            String query = url.getQuery();
            if (query != null && !query.isEmpty()) {
                String[] params = query.split("&");
                for (String param : params) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                        String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                        queryParams.put(key, new ArrayList<String>() {{
                            add(value);
                        }});
                    } else if (pair.length == 1) {
                        // 处理只有key的情况
                        String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                        queryParams.put(key, new ArrayList<>());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[codebase] getQueryParams failed, error is {}", e.getMessage());
        }
        return queryParams;
    }

    /**
     * 获取CodeBase功能的初始化参数
     *
     * @param project 项目信息
     * @return preparameter
     */
    public static JSONObject getCodeBaseCoreParameter(Project project) {
        // Only the first Git repository is used; with no repositories, or a null first entry, an
        // empty object is returned, which initCodeIndexManager then treats as "fall back to
        // project name and base path".
        JSONObject codebaseCoreParameter = new JSONObject();
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);
        if (ObjectUtils.isEmpty(gitInfoList) || ObjectUtils.isEmpty(gitInfoList.get(0))) {
            return new JSONObject();
        }
        GitInfo gitInfo = gitInfoList.get(0);
        String branch = gitInfo.getCurrentBranchName();
        String repoName = gitInfo.getProjectName();
        JSONObject codebaseBranchInfo = CodeBaseIndexManager.getInstance(project).codebaseBranchInfo;
        // The stored gitUrl is used only when branch info exists, has an entry for the current
        // branch and has a non-empty top-level "gitUrl"; otherwise the repository's own remote URL
        // is used.
        if (ObjectUtils.isEmpty(codebaseBranchInfo) || ObjectUtils.isEmpty(codebaseBranchInfo.getJSONObject(branch))
                || ObjectUtils.isEmpty(codebaseBranchInfo.getString("gitUrl"))) {
            codebaseCoreParameter = setCodebaseCoreParameter(gitInfo, gitInfo.getRepoUrl());
        } else {
            codebaseCoreParameter = setCodebaseCoreParameter(gitInfo, codebaseBranchInfo.getString("gitUrl"));
        }
        codebaseCoreParameter.put("repoName", repoName);
        return codebaseCoreParameter;
    }

    /**
     * Builds only repoPath and repoUrl; repoName is added afterwards by the caller.
     */
    private static JSONObject setCodebaseCoreParameter(GitInfo gitInfo, String repoUrl) {
        JSONObject codebaseCoreParameter = new JSONObject();
        codebaseCoreParameter.put("repoPath", gitInfo.getLocalRepoPath());
        codebaseCoreParameter.put("repoUrl", repoUrl);
        return codebaseCoreParameter;
    }

    /**
     * Returns whatever ids the manager reports or creates for the current user; a missing manager
     * or any exception yields an empty list, which getCodebaseContext treats as "no context".
     */
    @Override
    public List<String> getCodebaseIdList(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return new ArrayList<>();
        }
        try {
            String userId = LoginService.getInstance().getUserId();
            return codeIndexManager.getOrCreateCodebaseId(userId);
        } catch (Exception ex) {
            log.error("[codebase] getOrCreateCodebaseId failed, the error is {}", ex.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Returns 0 when there are no contexts or none has type "codebase"; otherwise 2 or 1 depending
     * on whether the last "codebase" entry has a baseline array. For example [codebase with
     * baseline, codebase without] gives 1, because each matching entry overwrites the value.
     * AtomicInteger is used because the lambda cannot assign a local variable.
     */
    @Override
    public int checkIsCodebase(Project project, Map<String, Object> taskParameters) {
        JSONArray jsonArray = (JSONArray) taskParameters.get("contexts");
        if (ObjectUtils.isEmpty(jsonArray)) {
            return 0;
        }
        AtomicInteger codebaseType = new AtomicInteger();
        jsonArray.forEach(obj -> {
            JSONObject jsonObject = (JSONObject) obj;
            if ("codebase".equals(jsonObject.getString("type"))) {
                if (jsonObject.getJSONArray("baseline") != null) {
                    codebaseType.set(2);
                } else {
                    codebaseType.set(1);
                }
            }
        });
        return codebaseType.get();
    }

    /**
     * Indexing runs on an IDE pooled thread and blocks there on the returned future, so the caller
     * returns at once; success, a failed result and exceptions are only logged.
     */
    @Override
    public void executeIndexManagement(Project project, boolean isAuto) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            CodeIndexManager codeIndexManager = initCodeIndexManager(project);
            if (codeIndexManager == null) {
                return;
            }
            try {
                log.debug("[codebase] create codebase index start, isAuto is {}", isAuto);
                CodeIndexManager.IndexResult indexResult = codeIndexManager.executeIndexManagement(isAuto).get();
                if (indexResult.isSuccess()) {
                    log.info("[codebase] create codebase index successful");
                } else {
                    log.warn("[codebase] create codebase index failed, the error is {}", indexResult.getMessage());
                }
            } catch (Exception e) {
                log.error("[codebase] create codebase index has error, the error is {}", e.getMessage());
            }
        });
    }

    /**
     * An empty input returns before the manager is built, so no index manager is created just to
     * filter nothing.
     */
    @Override
    public List<JSONObject> filterSearchResult(Project project, List<Object> codeFileEntityList) {
        if (ObjectUtils.isEmpty(codeFileEntityList)) {
            return new ArrayList<>();
        }
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return new ArrayList<>();
        }
        // The manager returns Gson objects; changeJsonObject turns them into fastjson objects for
        // callers.
        List<JsonObject> jsonObjectList = codeIndexManager.filterSearchResult(codeFileEntityList);
        return changeJsonObject(jsonObjectList);
    }

    @Override
    public List<JSONObject> filterPersonalSearchResult(Project project, List<Object> objects) {
        if (ObjectUtils.isEmpty(objects)) {
            return new ArrayList<>();
        }
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return new ArrayList<>();
        }
        List<JsonObject> jsonObjectList = codeIndexManager.filterPersonalSearchResult(objects);
        return changeJsonObject(jsonObjectList);
    }

    /**
     * Proceeds when either list is non-empty. Each inner list from the manager is converted
     * separately, so the outer list keeps the manager's grouping and order.
     */
    @Override
    public List<List<JSONObject>> filterBaselineAndPersonalSearchResult(Project project, List<Object> baseline,
            List<Object> personal) {
        if (ObjectUtils.isEmpty(baseline) && ObjectUtils.isEmpty(personal)) {
            return new ArrayList<>();
        }
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return new ArrayList<>();
        }
        List<List<JsonObject>> jsonObjectList = codeIndexManager.filterSearchResult(baseline, personal);
        if (ObjectUtils.isEmpty(jsonObjectList)) {
            return new ArrayList<>();
        }
        List<List<JSONObject>> filterSearchResult = new ArrayList<>();
        for (List<JsonObject> jsonObjects : jsonObjectList) {
            filterSearchResult.add(changeJsonObject(jsonObjects));
        }
        return filterSearchResult;
    }

    /**
     * Passes the items to the manager's fillChains and converts its Gson result the same way as
     * the search filters.
     */
    @Override
    public List<JSONObject> filterChainsResult(Project project, List<Object> objects) {
        if (ObjectUtils.isEmpty(objects)) {
            return new ArrayList<>();
        }
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return new ArrayList<>();
        }
        List<JsonObject> jsonObjectList = codeIndexManager.fillChains(objects);
        return changeJsonObject(jsonObjectList);
    }

    @Override
    public boolean isCodeBaseEnabled(Project project) {
        // 本地索引开关开启且skipAutoCodebasePushTask=false的时候，codebase功能才启用
        return CodeBaseIndexManager.getInstance(project).codebasePushTask.isLocalIndexAutoUpdate()
                && (!CodeBaseIndexManager.getInstance(project).codebasePushTask.skipAutoCodebasePushTask());
    }

    /**
     * An unset auto-update setting defaults to enabled; any other value goes through
     * Boolean.parseBoolean, so anything but "true" (case-insensitive) disables it. requireNonNull
     * throws if the persisted state object is absent.
     */
    @Override
    public void prepareCodebaseInit(Project project) {
        String codebaseAutoUpdateEnable = Objects.requireNonNull(CodeBaseAutoUpdate.getInstance().
                getState()).codebaseAutoUpdateEnable;
        if (ObjectUtils.isEmpty(codebaseAutoUpdateEnable)) {
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(true);
        } else {
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(
                    Boolean.parseBoolean(codebaseAutoUpdateEnable));
        }
        // The file count runs before the status query, and a project at or over the limit never
        // has its indexing status fetched here.
        checkOverLimit(project);
        if (!CodeBaseIndexManager.getInstance(project).codebasePushTask.isOverLimit()) {
            getIndexingStatus(project);
        }
    }

    /**
     * Records the project file count and marks over-limit at 50000 or more, for example 50000 sets
     * it and 49999 does not. Only the over-limit case publishes the push task to subscribers;
     * dropping under the limit publishes nothing.
     */
    @Override
    public void checkOverLimit(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return;
        }
        int fileCount = codeIndexManager.getProjectFileCount();
        CodeBaseIndexManager.getInstance(project).codebasePushTask.setFileTotal(fileCount);
        CodeBaseIndexManager.getInstance(project).codebasePushTask.setOverLimit(fileCount >= 50000);
        log.debug("[codebase] check over limit end, fileCount: {}, limit: {}", fileCount, 50000);
        if (CodeBaseIndexManager.getInstance(project).codebasePushTask.isOverLimit()) {
            CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.onNext(CodeBaseIndexManager.getInstance(project).codebasePushTask);
        }
    }

    /**
     * The manager is cached on the project's CodeBaseIndexManager, so only the first successful
     * call builds it. Without Git info, the project name is used as repo name and the project base
     * path as both repo path and URL. On a constructor failure null is returned and nothing is
     * cached, so the next call tries again.
     */
    private static CodeIndexManager initCodeIndexManager(Project project) {
        if (!(Objects.isNull(CodeBaseIndexManager.getInstance(project).codebaseCoreManager))) {
            return CodeBaseIndexManager.getInstance(project).codebaseCoreManager;
        }
        JSONObject codebaseCoreParameter = getCodeBaseCoreParameter(project);
        String repoName = ObjectUtils.isNotEmpty(codebaseCoreParameter) ? codebaseCoreParameter.getString("repoName") :
                project.getName();
        String repoPath = ObjectUtils.isNotEmpty(codebaseCoreParameter) ? codebaseCoreParameter.getString("repoPath") :
                project.getBasePath();
        String repoUrl = ObjectUtils.isNotEmpty(codebaseCoreParameter) ? codebaseCoreParameter.getString("repoUrl") :
                project.getBasePath();
        String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
        String domainId = LoginService.getInstance().getDomainId();
        String userId = LoginService.getInstance().getUserId();
        try {
            // Passes the request and upload callbacks defined above plus the project's progress
            // callback, so the manager talks to the server and reports progress through this
            // class's state.
            CodeBaseIndexManager.getInstance(project).codebaseCoreManager = new CodeIndexManager(repoPath, 0L, repoUrl, baseUrl, domainId,
                    userId, "PERSONAL", repoName, VersionUtil.getProjectLevelRootName(),
                    function, functionForUploadIndex, CodeBaseIndexManager.getInstance(project).progressFunction);

            return CodeBaseIndexManager.getInstance(project).codebaseCoreManager;
        } catch (Exception e) {
            log.error("[codebase] init codebase core failed, the error is {}", e.getMessage());
            return null;
        }
    }

    /**
     * Converts each Gson JsonObject to a fastjson JSONObject by serialising it to a JSON string
     * and parsing that string back; a null or empty input gives an empty list.
     */
    private static List<JSONObject> changeJsonObject(List<JsonObject> jsonObjectList) {
        if (ObjectUtils.isEmpty(jsonObjectList)) {
            return new ArrayList();
        }
        List<JSONObject> diffJsonObject = new ArrayList<>();
        for (JsonObject diff : jsonObjectList) {
            Gson gson = new Gson();
            JSONObject jsonObject = JSONObject.parseObject(gson.toJson(diff));
            diffJsonObject.add(jsonObject);
        }
        return diffJsonObject;
    }

    /**
     * Each element must have a "path" and a "metadata" object with "lineNumber". The methodChain
     * arrays of every non-empty local result are concatenated in input order into one flat array.
     */
    @Override
    public JSONArray localcoreRelatedFunctions(Project project, JSONArray array) {
        if (ObjectUtils.isEmpty(array)) {
            return new JSONArray();
        }
        JSONArray list = new JSONArray();
        array.forEach(object -> {
            JSONObject js = (JSONObject) object;
            String path = js.getString("path");
            int line = js.getJSONObject("metadata").getInteger("lineNumber");
            String localReturn = RelatedMethodExtractToolJava.getRelatedFunctions(project, path, line, 2, 2);
            if (!ObjectUtils.isEmpty(localReturn)) {
                JSONObject localReturnJson = JSONObject.parseObject(localReturn);
                list.addAll(localReturnJson.getJSONArray("methodChain"));
            }
        });
        return list;
    }

    /**
     * 获取索引的上次更新开始时间和最终时间
     *
     * @param project 项目实例
     * @return 首个为启动时间，第二个为终态时间
     */
    public static List<String> getLastIndexStartTimeHc(Project project) {
        // Returns null when no manager can be built, but an empty list when the lookup throws. A
        // null timestamp becomes an empty string, keeping each time at its position so that index
        // 0 stays the start time and index 1 the end time.
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return null;
        }
        try {
            String userId = LoginService.getInstance().getUserId();
            List<Long> indexTimestamp = codeIndexManager.getLastIndexStartTime(userId);
            List<String> indexTime = new ArrayList<>();
            for (Long timestamp : indexTimestamp) {
                indexTime.add(ObjectUtils.isEmpty(timestamp) ? "" : convertTimestampToTime(timestamp));
            }
            return indexTime;
        } catch (Exception e) {
            log.error("[codebase] getLastIndexStartTime failed, the error is {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Formats epoch milliseconds with the pattern yyyy/MM/dd HH:mm:ss in the JVM's default time
     * zone; a new formatter is made per call.
     */
    private static String convertTimestampToTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * With auto-update off, only the state flag is set. With it on, a missing or empty start time
     * leaves parse time and match status unset. A start time without an end time gives
     * "partialMatch"; both times give "exactMatch" plus the update time.
     */
    @Override
    public CodeBaseSettingPageInfo checkRemoteVectorStoreStatus(Project project, String gitUrl, String branchName) {
        CodeBaseSettingPageInfo codeBaseSettingPageInfo = new CodeBaseSettingPageInfo();
        boolean codebaseSState = CodeBaseIndexManager.getInstance(project).codebasePushTask.isLocalIndexAutoUpdate();
        codeBaseSettingPageInfo.setCodeBaseState(codebaseSState);
        if (codebaseSState) {
            List<String> indexTime = getLastIndexStartTimeHc(project);
            if (ObjectUtils.isEmpty(indexTime) || indexTime.size() < 2) {
                return codeBaseSettingPageInfo;
            }
            if (ObjectUtils.isEmpty(indexTime.get(0))) {
                return codeBaseSettingPageInfo;
            }
            codeBaseSettingPageInfo.setParseTime(indexTime.get(0));
            if (ObjectUtils.isEmpty(indexTime.get(1))) {
                codeBaseSettingPageInfo.setMatchStatus("partialMatch");
            } else {
                codeBaseSettingPageInfo.setMatchStatus("exactMatch");
                codeBaseSettingPageInfo.setUpdateTime(indexTime.get(1));
            }
        }
        return codeBaseSettingPageInfo;
    }

    /**
     * 组织检索的json
     *
     * @return codebaseContext
     */
    public JSONObject getCodebaseContext(Project project) {
        // Needs at least two ids: the first becomes base_codebase_id and the second
        // personal_codebase_id. With fewer, an empty object is returned without even the "type"
        // field.
        JSONObject codeBaseContext = new JSONObject();
        codeBaseContext.put("type", "codebase");
        List<String> codebaseIdList = getCodebaseIdList(project);
        if (codebaseIdList.isEmpty() || codebaseIdList.size() < 2) {
            log.warn("[codebase] codebase id list is empty, please check codebase index");
            return new JSONObject();
        }
        codeBaseContext.put("base_codebase_id", codebaseIdList.get(0));
        codeBaseContext.put("personal_codebase_id", codebaseIdList.get(1));
        return codeBaseContext;
    }

    /**
     * Callers get an empty object whenever search is not enabled, so an empty result means "no
     * codebase context" in both cases.
     */
    @Override
    public JSONObject codebaseSearchContext(Project project) {
        return checkCodebaseSearchEnable(project) ? getCodebaseContext(project) : new JSONObject();
    }

    /**
     * Compares the id case-insensitively against two fixed agent names.
     */
    private boolean isDefaultAgent(String agentId) {
        return "CodeMate".equalsIgnoreCase(agentId) || "Pangu_Doer_in_CodeArts".equalsIgnoreCase(
                agentId);
    }

    /**
     * Index status must be "INDEXED" (case-insensitive) first. Then the application-level
     * "lastSelectModelId" property is parsed as a JSON array, and true is returned for the first
     * entry that has a default agent id and a true codebaseSearch flag. An empty parse result, no
     * match or a parse error gives false.
     */
    @Override
    public boolean checkCodebaseSearchEnable(Project project) {
        if (!"INDEXED".equalsIgnoreCase(CodeBaseIndexManager.getInstance(project).codebasePushTask.getIndexStatus())) {
            return false;
        }
        try {
            JSONArray modelInfoArray = JSONArray.parseArray(
                    PropertiesComponent.getInstance().getValue("lastSelectModelId"));
            if (ObjectUtils.isEmpty(modelInfoArray)) {
                return false;
            }
            for (int i = 0; i < modelInfoArray.size(); i++) {
                JSONObject modelInfo = modelInfoArray.getJSONObject(i);
                if (isDefaultAgent(modelInfo.getString("agentId")) && modelInfo.getBooleanValue("codebaseSearch")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to parse lastSelectModelId");
            return false;
        }
    }

    /**
     * The manager's "INIT" status is blanked before it is stored on the project, so the rest of
     * the plugin sees it like an unset status. The progress object goes to updateCodebaseProgress
     * even when it is null.
     */
    @Override
    public void getIndexingStatus(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return;
        }
        try {
            IndexProgress indexProgress = codeIndexManager.getIndexingStatus();
            // INIT 状态按空状态处理
            if (ObjectUtils.isNotEmpty(indexProgress)
                    && "INIT".equalsIgnoreCase(indexProgress.getStatus())) {
                indexProgress.setStatus("");
            }
            CodeBaseIndexManager.getInstance(project).updateCodebaseProgress(indexProgress);
        } catch (Exception e) {
            log.error("[codebase] get codebase index status failed ,the error is {}", e.getMessage());
        }
    }

    /**
     * Pause, continue and delete all act on the codebase id held by the project's push task, not
     * on ids fetched again from the server.
     */
    @Override
    public void codebasePushTaskPause(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return;
        }
        String codebaseId = CodeBaseIndexManager.getInstance(project).codebasePushTask.getCodebaseId();
        log.info("[codebase] pause codebase index, the codebase id is {}", codebaseId);
        codeIndexManager.pauseIndexing(codebaseId);
    }

    @Override
    public void codebasePushTaskReStart(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return;
        }
        String codebaseId = CodeBaseIndexManager.getInstance(project).codebasePushTask.getCodebaseId();
        log.info("[codebase] continue codebase index, the codebase id is {}", codebaseId);
        codeIndexManager.continueIndexing(codebaseId);
    }

    @Override
    public void codebasePushTaskCancel(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return;
        }
        String codebaseId = CodeBaseIndexManager.getInstance(project).codebasePushTask.getCodebaseId();
        log.info("[codebase] delete codebase index, the codebase id is {}", codebaseId);
        codeIndexManager.deleteIndexing(codebaseId);
    }

    /**
     * An empty string stands for "no manager"; otherwise the manager's current indexing file is
     * returned as is.
     */
    @Override
    public String codebaseIndexFile(Project project) {
        CodeIndexManager codeIndexManager = initCodeIndexManager(project);
        if (codeIndexManager == null) {
            return "";
        }
        return codeIndexManager.getIndexingFile();
    }


}
