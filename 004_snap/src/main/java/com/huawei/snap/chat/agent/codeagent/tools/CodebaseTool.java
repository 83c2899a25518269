/*
 * Answers a codebase question by asking a cloud service, then feeds the answer back into the chat
 * as this tool call's result. execute reads the query from the tool call's arguments and passes it
 * to search. search checks the query and whether the repository is parsed, then builds a request
 * from the remote vector store settings and posts it. The streamed reply is joined from each
 * line's choices[0].delta.content. Each branch of search, and both branches of the response
 * callback, end in sendMessage. sendMessage shows the first result in the chat, writes a JSON
 * result into the first tool_result entry and resubmits the request body as a new question.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.service.CodeBaseService;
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
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodebaseTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodebaseTool.class);
    /**
     * Appended to the base URL from TsBotServiceUtil to form the streaming ask endpoint that
     * search posts to.
     */
    private static final String CLOUD_CODEBASE_SEARCH_PATH = "/parsetaskmgt/api/v1/repo/wiki/ask/stream";
    private static final String CODEBASE_PARSE_STATUS_PATH = "/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2";
    private static final int DEFAULT_TOPK = 10;
    private static final int DEFAULT_SCORE = 5;
    /**
     * 本地知识库搜索Tag
     */
    public static final String LOCAL_SEARCH_TAG = "on";

    /**
     * 云端搜索Tag
     */
    public static final String CLOUD_SEARCH_TAG = "cloud";

    /**
     * 解析代码库配置
     */
    private void updateUseCloudSearchFromConfig() {
        try {
            if (StringUtils.isNotBlank(CodebaseConfigPersistentState.getInstance().stateValue)) {
                CodebaseConfigSettings settings = JSON.parseObject(
                        CodebaseConfigPersistentState.getInstance().stateValue, CodebaseConfigSettings.class);
            }
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
        }
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // The tool flag is set before either early return, so it stays set even when the call ends
        // with an empty string.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // taskParameters is stored as a JSON string inside requestBody; sendMessage later writes
        // into tool_result entry 0, so a missing or empty tool_result stops the tool here.
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        if (Objects.isNull(taskParameterObj) || CollectionUtils.isEmpty(taskParameterObj.getJSONArray("tool_result"))) {
            return "";
        }

        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            return "";
        }
        String path = StringUtils.isEmpty(arguments.getString("path")) ? ".\\/" : arguments.getString("path");
        String query = StringUtils.isEmpty(arguments.getString("query")) ? "" : arguments.getString("query");
        // The answer reaches the conversation only through sendMessage resubmitting the request,
        // which is why execute returns an empty string rather than the result.
        searchCodeBase(query, path, project, messageObj);
        return "";
    }

    /**
     * Converts each result to {score, payload{endLine, filePath, rawText, startLine}} for the
     * model, mirrors the first result in the chat panel, then re-queues the request with the
     * result attached.
     */
    private void sendMessage(JSONObject messageObj, Project project, List<CodebaseSearchResult> codebaseResult) {
        String result;
        try {
            List<JSONObject> codebaseResultJs = codebaseResult.stream()
                    .map(e -> {
                        JSONObject js = new JSONObject();
                        js.put("score", e.getScore());
                        JSONObject payload = new JSONObject();
                        payload.put("endLine", e.getEndLine());
                        payload.put("filePath", e.getFilePath());
                        payload.put("rawText", e.getContent());
                        payload.put("startLine", e.getStartLine());
                        js.put("payload", payload);
                        return js;
                    })
                    .collect(Collectors.toList());
            result = JSON.toJSONString(codebaseResultJs);
            // The chat panel gets only the first result's content, while the model gets the full
            // JSON array built above.
            sendSearchResults(codebaseResult, project);
        } catch (Exception e) {
            // If mapping or serialising fails, the panel shows an empty value and the model
            // instead receives text telling it to switch tools.
            sendSearchResults(new ArrayList<>(), project);
            result = "The codebase is temporarily unavailable. Please use another tool.";
            log.error("search codebase error : ", e);
        }
        // Precondition: taskParameters must hold a non-empty tool_result array, as execute checks;
        // on a direct call to search without it, getJSONObject(0) fails here.
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        JSONObject toolResult = taskParameterObj.getJSONArray("tool_result").getJSONObject(0);
        toolResult.put("result", result);
        // The same single entry is written both as requestBody.tool_results and as
        // taskParameters.tool_result, and taskParameters is put back as an object rather than the
        // string it was read from.
        requestBody.put("tool_results", List.of(toolResult));
        taskParameterObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskParameterObj);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        // Resubmitting the body as a clicked question is what carries the tool result into the
        // next model turn.
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    private void searchCodeBase(String query, String path, Project project, JSONObject messageObj) {
        // 目前统一在云端搜索
        search(project, query, messageObj);
    }

    /**
     * 执行工程代码库搜索
     * 代码库已解析时使用云端代码库搜索
     *
     * @param project 工程
     * @param query 查询内容 (必输参数)
     * @param messageObj 当前消息
     */
    public void search(Project project, String query, JSONObject messageObj) {
        // An empty query posts back an empty result for this tool call.
        if (StringUtils.isEmpty(query)) {
            sendMessage(messageObj, project, new ArrayList<>());
            return;
        }

        // 检查代码库是否已解析
        if (!AgentCodebaseUtil.isCodebaseParsed(project)) {
            // The unparsed case still yields one result, whose content is an instruction text, so
            // the model is told which tool to use instead of getting an empty array.
            List<CodebaseSearchResult> results = new ArrayList<>();
            CodebaseSearchResult result = new CodebaseSearchResult();
            result.setContent(
                    "The code repository has not been parsed. Use the search file tool to search for the code.");
            results.add(result);
            sendMessage(messageObj, project, results);
            return;
        }

        try {
            // 获取云端代码库搜索URL
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            // A missing base URL yields an empty list, so the model receives "[]" and the panel
            // shows an empty value.
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Cloud codebase search URL is not configured");
                sendMessage(messageObj, project, new ArrayList<>());
                return;
            }

            // Supplies the remote URL, current branch, repo id and repository name that go into
            // the request body below.
            CodeBaseSettingPageInfo settingPageInfo = CodeBaseService.getInstance().checkRemoteVectorStoreStatus(
                    project, null, null);
            String remoteUrl = settingPageInfo.getRemoteUrl();
            String repoPath = GitUtils.parseRemoteRepoPath(remoteUrl);
            // group is the text before the first "/" of the repo path, e.g. "team/project" gives
            // "team"; a path without "/" makes indexOf return -1, substring throws, and the catch
            // below sends an empty result.
            String group = repoPath.substring(0, repoPath.indexOf("/"));
            // 构建请求体
            JSONObject requestBody = new JSONObject();
            requestBody.put("query", query);
            requestBody.put("branch", settingPageInfo.getCurrentBranch());
            requestBody.put("repoId", settingPageInfo.getRepoId());
            requestBody.put("chatHistory", new JSONArray());
            requestBody.put("repoName", settingPageInfo.getRepositoryName());
            requestBody.put("group", group);
            // A new 32-character session id and an empty chatHistory on each call keep every
            // search independent of earlier ones.
            requestBody.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
            requestBody.put("useKnowledge", 1);
            requestBody.put("needWriteKnowledge", true);

            // 构建完整URL
            String url = baseUrl + CLOUD_CODEBASE_SEARCH_PATH;

            // 发送请求并解析流式响应
            sendRequestAndParseStreamResponse(url, requestBody.toJSONString(), project, messageObj);
        } catch (Exception e) {
            // Any failure while reading settings, building the body or posting ends in an empty
            // result, so the tool call is still answered.
            sendMessage(messageObj, project, new ArrayList<>());
            log.error("Failed to search codebase in cloud", e);
        }
    }

    /**
     * Pushes a search-result message to the chat panel, always tagged "Cloud", whose value is the
     * first result's content or "" when the list is empty.
     */
    private void sendSearchResults(@NotNull List<CodebaseSearchResult> codebaseResult, Project project) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        resultObj.put("codebase_type", "Cloud"); // 标识为云端搜索结果
        String content = "";
        if (!codebaseResult.isEmpty()) {
            content = codebaseResult.get(0).getContent();
        }
        resultObj.put("value", content);
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Posts the JSON body with the shared service headers plus content type and the logged-in user
     * name; the callback reads the streamed reply and reports it through sendMessage.
     */
    private void sendRequestAndParseStreamResponse(String url, String json, Project project, JSONObject messageObj)
            throws IOException {
        // instantiate request body
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, json);

        // initialize headers
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        OkHttpUtil.postByFuncWithReturn(url, headers, body, (responseBody, code, message) -> {
            StringBuilder contentBuilder = new StringBuilder();
            // Only a 2xx status reads the stream; any other code sends an empty result list.
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                try (InputStream inputStream = responseBody.byteStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Stream lines look like server-sent events: a "data:" prefix (5
                        // characters) is cut off and the rest is trimmed, while lines without the
                        // prefix are parsed as they are, and the "[DONE]" marker is skipped.
                        if (line.startsWith("data:")) {
                            line = line.substring(5).trim();
                        }
                        if (line.equals("[DONE]")) {
                            continue;
                        }
                        try {
                            // Content pieces are appended in arrival order, e.g. "Foo" then "bar"
                            // give "Foobar"; a line that fails to parse is logged and skipped
                            // without ending the loop.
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
                            log.warn("Failed to parse line: " + line, e);
                        }
                    }
                } catch (Exception e) {
                    // A read failure keeps whatever content was collected before it, and that
                    // partial text is still sent.
                    log.warn("prase error: ", e);
                }
                // The whole joined answer becomes one result, even when it is empty.
                List<CodebaseSearchResult> results = getCodebaseSearchResults(contentBuilder.toString());
                sendMessage(messageObj, project, results);
            } else {
                sendMessage(messageObj, project, new ArrayList<>());
            }
        });
    }

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }

    private List<CodebaseSearchResult> getCodebaseSearchResults(String content) {
        List<CodebaseSearchResult> results = new ArrayList<>();
        CodebaseSearchResult codebaseSearchResult = new CodebaseSearchResult();
        codebaseSearchResult.setContent(content);
        codebaseSearchResult.setScore(1.0f);
        codebaseSearchResult.setFilePath("cloud codebase result");
        codebaseSearchResult.setStartLine(0);
        codebaseSearchResult.setEndLine(0);
        results.add(codebaseSearchResult);

        return results;
    }
}
