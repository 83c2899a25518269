/*
 * Runs a codebase similarity search for the agent and feeds the outcome back as the next model
 * request. execute first checks that the request has a tool_result entry and arguments, and
 * forwards the body unchanged if either is missing. searchCodeBase then reads the persisted config
 * to choose a search. Local search calls AgentCodebaseSearch with a topK and a score threshold.
 * Cloud search posts to a streaming endpoint and joins the SSE delta content into one result.
 * sendMessage receives the results from both and from the cloud path's early exits and failures;
 * it shows them in the chat UI, writes them into the first tool_result, and sends the model
 * request.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebase.util.AgentCodebaseSearch;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码库查询工具类，用于在已索引的代码库中执行相似性搜索操作。
 *
 */
public class CodebaseSearchTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(CodebaseSearchTool.class);

    // 云端代码库搜索路径Url
    private static final String CLOUD_CODEBASE_SEARCH_PATH = "/parsetaskmgt/api/v1/repo/wiki/ask/stream";

    // 云端代码库查询是否存在可用状态路径Url
    private static final String CODEBASE_PARSE_STATUS_PATH = "/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2";

    // 默认返回的top结果数
    private static final int DEFAULT_TOPK = 10;

    // 默认的相似度分数
    private static final int DEFAULT_SCORE = 5;

    // 本地代码库查询标识
    public static final String LOCAL_SEARCH_TAG = "on";

    // 云端代码库查询标识
    public static final String CLOUD_SEARCH_TAG = "cloud";

    private final Project project;

    /**
     * 获取CodebaseSearchTool实例
     *
     * @param project ide当前工程实例
     * @return {@link CodebaseSearchTool}
     */
    public static CodebaseSearchTool getInstance(@NotNull Project project) {
        // Builds a new instance on each call rather than caching one, so the constructor's config
        // read runs every time.
        return new CodebaseSearchTool(project);
    }

    public CodebaseSearchTool(Project project) {
        this.project = project;
        updateUseCloudSearchFromConfig();
    }

    /**
     * 从配置中解析代码库设置
     */
    private void updateUseCloudSearchFromConfig() {
        try {
            if (StringUtils.isNotBlank(CodebaseConfigPersistentState.getInstance().stateValue)) {
                CodebaseConfigSettings configSettings = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue,
                        CodebaseConfigSettings.class);
            }
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
        }
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // taskParameters is re-parsed from its string form, giving a separate copy; sendMessage
        // parses it again and writes its own changed copy back into requestBody.
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));

        // taskParameters中不存在tool_result时，直接发送模型请求
        if (Objects.isNull(taskParameterObj) || CollectionUtils.isEmpty(taskParameterObj.getJSONArray("tool_result"))) {
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }

        // 获取path和query
        JSONObject arguments = messageObj.getJSONObject("arguments");
        // Missing arguments also skip the search, and the body is forwarded unchanged.
        if (Objects.isNull(arguments)) {
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }
        // A blank path or query falls back to a default; in cloud mode an empty query later yields
        // an empty result without any network call.
        String path = StringUtils.isEmpty(arguments.getString("path")) ? ".\\/" : arguments.getString("path");
        String query = StringUtils.isEmpty(arguments.getString("query")) ? "" : arguments.getString("query");
        if (AgentUtil.isCodeAgent(agentId)) {
            // For the code agent, the body's value is set to the success sentence built from the
            // message's name field.
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }

        // 调用代码库查询方法
        searchCodeBase(query, path, project, messageObj);
    }

    private void sendMessage(JSONObject messageObj, Project project, List<CodebaseSearchResult> codebaseResult) {
        String result;
        try {
            // Reshapes each result into a score plus a payload holding the file path, line range
            // and raw text; this list is what the agent receives as the tool result.
            List<JSONObject> codebaseResultJs = codebaseResult.stream().map(e -> {
                JSONObject js = new JSONObject();
                js.put("score", e.getScore());
                JSONObject payload = new JSONObject();
                payload.put("endLine", e.getEndLine());
                payload.put("filePath", e.getFilePath());
                payload.put("rawText", e.getContent());
                payload.put("startLine", e.getStartLine());
                js.put("payload", payload);
                return js;
            }).collect(Collectors.toList());

            result = JSON.toJSONString(codebaseResultJs);
            // The UI copy is sent only after serialisation succeeds; if anything in the try
            // throws, the UI gets an empty list and the agent gets the fallback sentence instead.
            sendSearchResults(codebaseResult, project);
        } catch (Exception e) {
            sendSearchResults(new ArrayList<>(), project);
            result = "The codebase is temporarily unavailable. Please use another tool.";
            log.error("search codebase error : ", e);
        }
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));

        // Only the first tool_result entry receives the result; any others are dropped because
        // both tool_results and taskParameters.tool_result are replaced by a one-element list.
        JSONObject toolResult = taskParameterObj.getJSONArray("tool_result").getJSONObject(0);
        toolResult.put("result", result);
        requestBody.put("tool_results", List.of(toolResult));

        taskParameterObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskParameterObj);
        // currentMode is copied from the message into the body so the next turn keeps the same
        // mode.
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * 根据地址查找代码库
     */
    private void searchCodeBase(String query, String path, Project project, JSONObject message) {
        String projectRoot = project.getBasePath();
        int topK = DEFAULT_TOPK;
        int score = DEFAULT_SCORE;
        boolean useCloudSearch = true;
        // When a config is stored, topK and score come from its maximum.current and
        // threshold.current entries; a missing section is read as an empty object.
        if (StringUtils.isNotBlank(CodebaseConfigPersistentState.getInstance().stateValue)) {
            JSONObject codebaseObject = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue);
            topK = ((JSONObject) codebaseObject.getOrDefault("maximum", new JSONObject())).getInteger("current");
            score = ((JSONObject) codebaseObject.getOrDefault("threshold", new JSONObject())).getInteger("current");
        }

        // The mode comes from the config's codebaseSwitch through isUseCloudSearch, which falls
        // back to local search on any parse failure.
        if (isUseCloudSearch()) {
            search(project, query, message);
        } else {
            // 转换相似度分数为阈值
            List<CodebaseSearchResult> results = AgentCodebaseSearch.search(project, query, "", score / 10.0, topK);
            // The local search divides score by 10, so the default 5 becomes a 0.5 threshold, and
            // returns at most topK hits (default 10); the results go straight to sendMessage.
            sendMessage(message, project, results);
        }
    }

    /**
     * 云端代码库查询
     *
     * @param project ide工程实例
     * @param query   用户输入
     */
    public void search(Project project, String query, JSONObject message) {
        // With an empty query an empty result is sent, so the model request still follows for
        // this turn.
        if (StringUtils.isEmpty(query)) {
            sendMessage(message, project, new ArrayList<>());
            return;
        }

        // 检查代码库是否解析
        if (!AgentCodebaseUtil.isCodebaseParsed(project)) {
            // An unparsed repository yields one result whose content tells the model to use the
            // file search tool; sendMessage passes it on as the tool output, and in cloud mode the
            // UI shows that text.
            List<CodebaseSearchResult> results = new ArrayList<>();
            CodebaseSearchResult codebaseSearchResult = new CodebaseSearchResult();
            codebaseSearchResult.setContent("The code repository has not been parsed. Use the search file tool to search for the code.");
            results.add(codebaseSearchResult);
            sendMessage(message, project, results);
            return;
        }

        try {
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            // With no URL configured an empty result is sent as well.
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Cloud codebase search URL is not configured");
                sendMessage(message, project, new ArrayList<>());
                return;
            }

            // The endpoint is the configured base URL followed by the fixed stream path.
            String apiUrl = baseUrl + CLOUD_CODEBASE_SEARCH_PATH;

            // 获取仓库ID
            String defaultGitUrl = GitUtils.getDefaultGitUrl(project);
            String repoId = GitUtils.getRepositoryIdByUrl(project, defaultGitUrl);
            String branch = GitUtils.getDefaultBranchName(project);

            // 从默认Git信息的仓库路径中提取groupCode和repoName，形如"group/repo"
            Optional<GitInfo> gitInfoOpt = GitUtils.getDefaultGitInfo(project);
            // Without default Git info, the same not-parsed message is returned as for an unparsed
            // codebase.
            if (gitInfoOpt.isEmpty()) {
                List<CodebaseSearchResult> results = new ArrayList<>();
                CodebaseSearchResult codebaseSearchResult = new CodebaseSearchResult();
                codebaseSearchResult.setContent("The code repository has not been parsed. Use the search file tool to search for the code.");
                results.add(codebaseSearchResult);
                sendMessage(message, project, results);
                return;
            }

            GitInfo gitInfo = gitInfoOpt.get();
            String repoPath = gitInfo.getRepoPath();
            // repoPath is split at its first slash, e.g. "grp/sub/repo" gives group "grp" and
            // repoName "sub/repo"; an exception thrown while splitting is caught below and turned
            // into an empty result.
            String repoName = repoPath.substring(repoPath.indexOf("/") + 1);
            String groupCode = repoPath.substring(0, repoPath.indexOf("/"));

            // 构建请求体
            JSONObject requestBody = new JSONObject();
            requestBody.put("query", query);
            requestBody.put("branch", branch);
            requestBody.put("repoId", repoId);
            requestBody.put("chatHistory", new JSONArray());
            requestBody.put("repoName", repoName);
            requestBody.put("group", groupCode);
            // Each search sends a fresh 32-character hex session id (a UUID without dashes) and an
            // empty chat history.
            requestBody.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
            requestBody.put("useKnowledge", 1);
            requestBody.put("needWriteKnowledge", true);

            // 发送请求
            sendRequestAndParseStreamResponse(apiUrl, requestBody.toJSONString(), project, message);
        } catch (Exception e) {
            // Any exception thrown here still ends in sendMessage with an empty result, so the
            // model request is still sent for this turn.
            sendMessage(message, project, new ArrayList<>());
            log.error("Failed to search codebase in cloud", e);
        }
    }

    private void sendSearchResults(@NotNull List<CodebaseSearchResult> codebaseResult, Project project) {
        JSONObject object = new JSONObject();
        object.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        // Cloud mode shows only the first result's content text; local mode shows a JSON list of
        // file paths, rounded scores and line ranges.
        if (isUseCloudSearch()) {
            object.put("codebase_type", "Cloud");
            String cloudResult = "";
            if (!codebaseResult.isEmpty()) {
                cloudResult = codebaseResult.get(0).getContent();
            }
            object.put("value", cloudResult);
        } else {
            object.put("codebase_type", "Local");
            object.put("value", buildSearchResults(codebaseResult).toJSONString());
        }

        ChatMessageManager.getInstance(project).sendChatMessage(object.toJSONString(), false, false);
    }

    private boolean isUseCloudSearch() {
        try {
            CodebaseConfigSettings configSettings = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue,
                    CodebaseConfigSettings.class);
            // Only a switch equal to "Cloud", ignoring case, selects cloud search; any exception
            // while reading the config selects local search.
            return "Cloud".equalsIgnoreCase(configSettings.getCodebaseSwitch());
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
            return false;
        }
    }

    private JSONArray buildSearchResults(List<CodebaseSearchResult> result) {
        JSONArray resultArray = new JSONArray();
        for (CodebaseSearchResult codebaseSearchResult : result) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("filePath", codebaseSearchResult.getFilePath());
            // Rounds to three decimals: 0.87654 becomes 876.54, rounds to 877, then divides back
            // to 0.877.
            resultObj.put("score", Math.round(codebaseSearchResult.getScore() * 1000.0) / 1000.0);
            resultObj.put("startLine", codebaseSearchResult.getStartLine());
            resultObj.put("endLine", codebaseSearchResult.getEndLine());
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    private void sendRequestAndParseStreamResponse(String url, String json, Project project, JSONObject message) throws IOException {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, json);
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        // The headers from TsBotServiceUtil are extended in place with the JSON content type and
        // the logged-in user's name.
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        OkHttpUtil.postByFuncWithReturn(url, headers, body, (responseBody, code, responseMessage) -> {
            StringBuilder contentBuilder = new StringBuilder();

            // Only codes from SUCCESS up to but not including MULTIPLE_CHOICES have their body
            // read; any other status sends an empty result.
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                try (InputStream inputStream = responseBody.byteStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

                    String line;
                    // Reads the body as server-sent events, one line at a time. Blank lines and
                    // the [DONE] marker are skipped, a data: prefix is removed, and each remaining
                    // line is parsed as JSON whose choices[0].delta.content is appended when not
                    // empty.
                    while ((line = reader.readLine()) != null) {
                        // 跳过空行
                        if (line.isEmpty()) {
                            continue;
                        }

                        // 处理SSE格式，通常数据行以"data:"开头或开头有"data: "
                        if (line.startsWith("data:")) {
                            line = line.substring(5).trim(); // 去除"data:"前缀和多余空白
                        }

                        // 跳过结束标记
                        if (line.equals("[DONE]")) {
                            continue;
                        }

                        // A line that is not valid JSON is logged and skipped, so one bad chunk
                        // does not lose the rest of the stream.
                        try {
                            JSONObject jsonResponse = JSON.parseObject(line);
                            JSONArray choices = jsonResponse.getJSONArray("choices");
                            if (choices != null && !choices.isEmpty()) {
                                JSONObject choice = choices.getJSONObject(0);
                                JSONObject delta = choice.getJSONObject("delta");
                                if (delta != null) {
                                    String content = delta.getString("content");
                                    if (StringUtils.isNotEmpty(content)) {
                                        contentBuilder.append(content);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // 如果单行解析失败，记录错误但继续处理后续行
                            log.warn("Failed to parse line: " + line, e);
                        }
                    }
                }

                // 获取CodebaseResult
                List<CodebaseSearchResult> results = getCodebaseSearchResults(contentBuilder.toString());
                // The whole joined answer becomes a single result, e.g. deltas "Foo" and "bar"
                // give content "Foobar".
                sendMessage(message, project, results);
            } else {
                sendMessage(message, project, new ArrayList<>());
            }
        });
    }

    private List<CodebaseSearchResult> getCodebaseSearchResults(String content) {
        List<CodebaseSearchResult> results = new ArrayList<>();
        CodebaseSearchResult codebaseSearchResult = new CodebaseSearchResult();
        // Wraps the cloud answer as one result with score 1.0, line range 0 to 0, and a fixed
        // label in place of a real file path.
        codebaseSearchResult.setContent(content);
        codebaseSearchResult.setScore(1.0f);
        codebaseSearchResult.setFilePath("cloud codebase result");
        codebaseSearchResult.setStartLine(0);
        codebaseSearchResult.setEndLine(0);
        results.add(codebaseSearchResult);
        return results;
    }
}
