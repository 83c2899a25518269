/*
 * Per-project IntelliJ service that drives the code agent chat. It builds the task parameters for
 * each agent-mode model request, applies file edits proposed by the model and tracks them, and
 * feeds tool results and sub-agent returns into the next request. Tool prompts come from bundled
 * JSON resources loaded once in a static block; the knowledge-base description, MCP server tools
 * and environment details are then added to them. write_to_file and replace_in_file edits are
 * written straight into project files, with the pre-edit text kept as a ".modify" file under the
 * accept directory, and the webview later accepts, reverts or previews them. The pending-file list
 * and the sub-agent state live in static fields shared by every instance, and the public methods
 * that change the list end by sending it to the webview as a RETURN_GENERATE_FILELIST message.
 */
package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.FileContextUtil;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.Constants;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolTypeEnum;
import com.huawei.snap.chat.agent.codeagent.entity.enums.Routerversionenum;
import com.huawei.snap.chat.agent.codeagent.tools.CodeAgentBaseToolAbs;
import com.huawei.snap.chat.agent.codeagent.tools.EditTool;
import com.huawei.snap.chat.agent.codeagent.tools.McpTool;
import com.huawei.snap.chat.agent.codeagent.tools.WriteTool;
import com.huawei.snap.chat.agent.codeagent.tools.check.CodeAgentToolContext;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.agent.codeagent.util.TaskParameterCache;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.tool.ReplaceInFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.check.ModelSupportToolsEnum;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.DiffViewPreviewPersistentState;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.postprocess.InferResultProcessor;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.sse.SseClient;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrRequestBody;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.ListKrResponse;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.QueryKnowledgeRequest;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.Scope;
import com.huaweicloud.devspore.tools.jetbrains.KnowledgeRepoSearchTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.Response;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is obtained per project through getInstance, but resultMap, existingPaths, the
 * sub-agent fields and mcpSever are static, so every project's instance reads and writes the same
 * maps and flags.
 */
public class CodeAgentService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentService.class);
    /**
     * Pending generated files keyed by project base path; each entry holds "tempFilePath" (the
     * ".modify" backup) and "block" (the tool call that produced it). Its contents are what the
     * webview shows as the file list.
     */
    public static final Map<String, List<JSONObject>> resultMap = new HashMap<>();
    /**
     * Temp paths already in resultMap, per base path, so that addUniqueByTempFilePath keeps only
     * the first entry for each backup file. Entries are removed one by one on accept or revert, or
     * all at once by deleteTempFileList.
     */
    public static final Map<String, Set<String>> existingPaths = new HashMap<>();
    private static final String DEFAULT_TOOLS_PROMPT = "Default";
    private static final String RAG_DESCRIPTION = "View the knowledge base information below : %s";
    private static final String RAG_LIST_PATH = "/ragGateway/ipdragKbs/kr/list";
    private static final String RAG_SEARCH_PATH = "/api/v1/knowledges";
    /**
     * Maps a tool-set key to a classpath JSON resource. "Default" is used outside a sub-agent;
     * inside one, the sub-agent's subagent_type value is the lookup key, so it must match a key
     * here to get its own tool list.
     */
    private static final Map<String, String> TOOLS_PROMPT_PATH = new HashMap<String, String>() {
        {
            put(DEFAULT_TOOLS_PROMPT, "/codeAgentTool/CcTools.json");
            put("Explore", "/codeAgentTool/ExploreTool.json");
        }
    };
    /**
     * Tool names for which initAgentWebViewJson adds the read file to the webview's context list.
     */
    private static final Set<String> AGENT_READ_TOOL = new HashSet<String>() {{
        add("Read");
    }};

    /**
     * Filled once by the static block and only read afterwards; callers copy the arrays before
     * changing them.
     */
    private static final Map<String, JSONArray> TOOLS_PROMPT_CACHE = new HashMap<>();

    private static final ConcurrentHashMap<Project, ConcurrentHashMap<String, String>> KNOWLEDGE_BASE_CACHE_MAP = new ConcurrentHashMap<>();
    /**
     * Sub-agent chat id to parent chat id. saveSubAgentCache clears it before adding, so it holds
     * at most one mapping, and isValidSubAgentRequest only accepts the chat id stored there.
     */
    private static Map<String, String> subAgentParentCache = new HashMap<>();
    /**
     * MCP tool name to server id, filled by initMcpServer. executeTool stops its loop after
     * running a tool whose name is a key here.
     */
    public static Map<String, String> mcpSever = new HashMap<>();
    /**
     * True while a sub-agent task is running; it selects the sub-agent tool set, adds
     * subAgent_type to the task parameters and changes re-answer handling in setRequestBody.
     */
    public static Boolean sudAgentFlag = false;
    /**
     * Arguments of the sub-agent tool call; "subagent_type" and "prompt" are read from it, so both
     * must be present while sudAgentFlag is true.
     */
    public static JSONObject sudAgentArguments;
    /**
     * Tool call id of the sub-agent call, echoed as "toolCallId" in the result built when the
     * sub-agent completes.
     */
    public static String sudAgentCallId;
    /**
     * Set when a sub-agent result has been folded into the request; setRequestBody reads it once,
     * switches the request to "plan-execute" and then clears all sub-agent state.
     */
    public static Boolean sudAgentCompleted = false;
    Project project;
    /**
     * Set up by initKnowledgeRepoSearchTool; its description() is appended to the RagSearch tool
     * description every time tools are loaded.
     */
    private KnowledgeRepoSearchTool tool = new KnowledgeRepoSearchTool();
    /**
     * File text read from disk just before a replace_in_file edit is applied, kept for callers
     * that need the pre-edit contents.
     */
    public String originFileText = "";
    /**
     * Recreated by initBeforeOutput for each model output and handed to the write and edit tools
     * in showPreview.
     */
    private DiffView diffView;

    static {
        // A missing or unparsable resource yields an empty array here instead of failing class
        // loading.
        TOOLS_PROMPT_PATH.forEach((k, v) -> TOOLS_PROMPT_CACHE.put(k, readFilesAsArrayWithPath(v)));
    }

    public CodeAgentService(Project project) {
        this.project = project;
    }

    /**
     * Returns the project-level IntelliJ service instance, which the platform creates through the
     * Project constructor.
     */
    public static CodeAgentService getInstance(Project project) {
        return project.getService(CodeAgentService.class);
    }

    /**
     * Shared HTTP helper for the RAG calls. It expects "url", "method", "timeout" (an Integer) and
     * "body", and returns a map with "success" and "data" (the raw response body), or "success"
     * false and "error" on an exception. If executeRequest returns null the map stays empty; the
     * callers' Boolean unboxing of the missing "success" then throws inside their try block, so
     * they fall back to an empty response.
     */
    private static Function<Map<String, Object>, Map<String, Object>> ragFunction = map -> {
        Map<String, Object> result = new HashMap<>();
        String url = (String) map.get("url");
        String method = (String) map.get("method");
        int timeout = (int) map.get("timeout");
        String requestBody = (String) map.get("body");
        // Headers come from the login service for the RAG agent type; Accept is added so the
        // gateway answers with JSON.
        Map<String, String> headers = LoginService.getInstance().handleHeaders(null, AgentType.RAGAGENT);
        headers.put("Accept", "application/json");
        log.info("RAG request: {} {}", method, url);
        SseClient sseClient = null;
        try {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale, so "post"
            // always becomes "POST".
            sseClient = new SseClient(method.toUpperCase(Locale.ENGLISH), url, timeout);
            Response response = sseClient.withCredentialType(CredentialType.GLOBAL).addHeaders(headers)
                    .withBodyAsString(requestBody).executeRequest();
            if (Objects.nonNull(response)) {
                if (OkHttpUtil.checkResponseCode(response.getStatusCode())) {
                    log.info("RAG success: {} {}", method, url);
                    result.put("success", true);
                } else {
                    result.put("success", false);
                }
                // The body is stored for error statuses as well; callers only parse it when
                // "success" is true.
                result.put("data", response.getResponseBody());
            }

        } catch (Exception e) {
            log.error("RAG request failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        } finally {
            // Runs on every path, including the early return from the catch block, so the client
            // is always closed.
            if (Objects.nonNull(sseClient)) {
                sseClient.codebaseClose();
            }
        }
        return result;
    };

    /**
     * Adapts the library's list call to ragFunction: POST to the base URL plus RAG_LIST_PATH with
     * the serialized request body and a 30000 timeout. The result is parsed with fastjson; any
     * failure yields a new empty ListKrResponse, so the tool never receives null.
     */
    private Function<ListKrRequest, ListKrResponse> createRagListKrFunction() {
        return request -> {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("url", request.getBaseUrl() + RAG_LIST_PATH);
                params.put("method", "POST");
                params.put("body", CommonUtil.OBJECT_MAPPER.writeValueAsString(request.getBody()));
                params.put("timeout", 30000);

                Map<String, Object> result = ragFunction.apply(params);
                if ((Boolean) result.get("success")) {
                    return JSON.parseObject((String) result.get("data"), ListKrResponse.class);
                }
            } catch (Exception e) {
                log.error("createRagListKrFunction error : ", e);
            }
            return new ListKrResponse();
        };

    }

    /**
     * Same adapter as the list function, but for knowledge search: POST to the base URL plus
     * RAG_SEARCH_PATH, parsed into KnowledgeSearchResponse, with an empty response on any failure.
     */
    private Function<QueryKnowledgeRequest, KnowledgeSearchResponse> createRagQueryKnowledgeFunction() {
        return request -> {
            try {
                // 构建请求参数
                Map<String, Object> params = new HashMap<>();
                params.put("url", request.getBaseUrl() + RAG_SEARCH_PATH);
                params.put("method", "POST");
                params.put("body", CommonUtil.OBJECT_MAPPER.writeValueAsString(request.getBody()));
                params.put("timeout", 30000);

                // 调用ragFunction
                Map<String, Object> result = ragFunction.apply(params);
                if ((Boolean) result.get("success")) {
                    return JSON.parseObject((String) result.get("data"), KnowledgeSearchResponse.class);
                }
            } catch (Exception e) {
                log.error("createRagListKrFunction error : ", e);
            }
            return new KnowledgeSearchResponse();
        };
    }

    /**
     * Wires the shared tool with both RAG adapters and a list request for the first page of up to
     * 10 knowledge bases across all scopes. The base URL comes from the environment property.
     * Returns the same tool instance that getTool returns, or null if setup throws.
     */
    public KnowledgeRepoSearchTool initKnowledgeRepoSearchTool() {
        try {
            // 配置搜索参数
            ListKrRequestBody requestBody = new ListKrRequestBody();
            requestBody.setPageNum(1);
            requestBody.setPageSize(10); // 限制返回10个结果
            requestBody.setNeedItemNum(false);
            requestBody.setScope(Scope.ALL);

            // 初始化请求
            ListKrRequest listKrRequest = new ListKrRequest();
            listKrRequest.setBaseUrl(EnvUtils.getProperty(EnvPropertiesKey.HC_RAG_URL));
            listKrRequest.setBody(requestBody);

            tool.init(createRagListKrFunction(), createRagQueryKnowledgeFunction(), listKrRequest);
            return tool;
        } catch (Exception e) {
            log.error("Failed to initialize KnowledgeRepoSearchTool", e);
            return null;
        }
    }

    /**
     * Must run before parseOutputText for each output, because showPreview hands the diffView
     * created here to the write and edit tools.
     */
    public void initBeforeOutput(String agentId, ChatInStreamParameters parameters) {
        parameters.inferResultProcessor = new InferResultProcessor(new StreamInferResultAggregator());
        initDiffView(agentId, parameters);
    }

    private void initDiffView(String agentId, ChatInStreamParameters parameters) {
        diffView = new DiffView(project, "");
        parameters.requestDottingInfo.setAgentId(agentId);
    }

    /**
     * Sends the latest message to the webview and then records the task state that addExtraParams
     * reports. Any function_call in the output means taskEnd false. A user-prompt turn means
     * taskEnd false and isHuman true, even when no function_call is present. Otherwise the model
     * is taken as finished: taskEnd true and isHuman false. Nothing is recorded when there is no
     * last response or it has no output.
     */
    public static void codeAgentSendChatMsg(Project myProject, ChatMessageManager chatMessageManager,
        ChatInStreamParameters parameters) {
        try {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
            if (Objects.nonNull(parameters.lastResponse) && Objects.nonNull(parameters.lastResponse.getOutput())) {
                Map<String, Object> agentParams = parameters.requestDottingInfo.getAgentParams();
                // 当模型响应中不含有function_call字段，且当前不是处于输入提示词，默认表示大模型认为用户任务已完成
                if (parameters.lastResponse.getOutput().stream().anyMatch(e ->
                    "function_call".equalsIgnoreCase(e.getType()))
                    || isUserPrompt(chatMessageManager)) {
                    if (isUserPrompt(chatMessageManager)) {
                        agentParams.put("taskEnd", false);
                        agentParams.put("isHuman", true);
                    } else {
                        agentParams.put("taskEnd", false);
                        agentParams.put("isHuman", false);
                    }
                } else {
                    agentParams.put("taskEnd", true);
                    agentParams.put("isHuman", false);
                }
            }
        } catch (Exception e) {
            log.error("codeAgentSendChatMsg error : ", e);
        }
    }

    /**
     * True only when the last prompt is JSON whose "messages" array has exactly two entries; a
     * blank prompt or a missing array gives false. A prompt that is not a JSON object makes
     * parseObject throw, which the caller's catch block logs.
     */
    private static boolean isUserPrompt(ChatMessageManager chatMessageManager) {
        if (!Objects.isNull(chatMessageManager.getLastChatInStreamParameters())
            && !StringUtils.isBlank(chatMessageManager.getLastChatInStreamParameters().prompt)) {
            String prompt = chatMessageManager.getLastChatInStreamParameters().prompt;
            JSONArray jsonArray = JSON.parseObject(prompt).getJSONArray("messages");
            if (Objects.isNull(jsonArray)) {
                return false;
            }
            if (jsonArray.size() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boolean.valueOf makes any value other than "true" (case-insensitive) store false. The new
     * state is persisted and also echoed to the webview.
     */
    public void updateDiffViewPreview(@NotNull Project project, String messageValue) {
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }
        // 保存到持久化存储
        JSONObject stateValueObj = new JSONObject();
        stateValueObj.put("diffViewPreview", Boolean.valueOf(messageValue));
        DiffViewPreviewPersistentState.getInstance().stateValue = JSONObject.toJSONString(stateValueObj);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
        chatMessage.setMessage(JSONObject.toJSONString(stateValueObj));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * With nothing stored, false is saved and sent, so later calls to readDiffViewPreview return
     * false rather than their TRUE default. Otherwise the stored JSON string is sent unchanged.
     */
    public void getDiffViewPreview(@NotNull Project project) {
        String stateValue = Objects.requireNonNull(DiffViewPreviewPersistentState.getInstance().getState()).stateValue;
        // 判断是否已有保存的状态
        if (StringUtils.isEmpty(stateValue)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("diffViewPreview",Boolean.FALSE);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
            chatMessage.setMessage(JSONObject.toJSONString(jsonObject));
            // 设置默认值为false
            DiffViewPreviewPersistentState.getInstance().stateValue = JSONObject.toJSONString(jsonObject);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } else {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
            chatMessage.setMessage(stateValue);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * Defaults to TRUE when no state exists. Stored JSON without the "diffViewPreview" key returns
     * null.
     */
    public Boolean readDiffViewPreview() {
        DiffViewPreviewPersistentState diffViewPreviewPersistentState = DiffViewPreviewPersistentState.getInstance();
        if (Objects.isNull(diffViewPreviewPersistentState) || StringUtils.isBlank(diffViewPreviewPersistentState.stateValue)) {
            return Boolean.TRUE;
        }
        JSONObject diffCache = JSONObject.parseObject(diffViewPreviewPersistentState.stateValue);
        return diffCache.getBoolean("diffViewPreview");
    }

    /**
     * Wipes the accept directory and the pending list for this project, then sends the now empty
     * list. Only entries directly inside the directory are deleted; File.delete does not remove
     * non-empty subdirectories. Nothing happens when the directory does not exist.
     */
    public void deleteTempFileList(@NotNull Project project, String messageValue) {
        if (StringUtils.isEmpty(project.getBasePath() + Constants.ACCEPT_DIR)) {
            return;
        }
        File dirFile = new File(project.getBasePath() + Constants.ACCEPT_DIR);
        if (dirFile.exists()) {
            // 删除文件夹下的文件
            File[] files = dirFile.listFiles();
            if (!Objects.isNull(files)) {
                for (File file : files) {
                    file.delete();
                }
            }
            // The stream collects into a new list, so clearing it leaves the stored lists alone;
            // the put below then replaces this project's stored entry with the empty list.
            List<JSONObject> resultList = resultMap.entrySet().stream()
                    .filter(entry -> entry.getKey().equals(project.getBasePath()))
                    .map(Map.Entry::getValue)
                    .flatMap(List::stream)
                    .collect(Collectors.toList());
            if (!resultList.isEmpty()) {
                resultList.clear();
            }
            resultMap.put(project.getBasePath(), resultList);
            // Clears the dedupe sets of every project, not only this one.
            existingPaths.clear();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
            jsonObject.put("value", JSONObject.toJSONString(resultList));
            ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
            
        }
    }

    /**
     * Adds the entry only if its temp path is not yet known for this project, so the first block
     * for a given backup file wins and later ones are ignored. Both maps are keyed by base path
     * and are updated together to stay in step.
     */
    private void addUniqueByTempFilePath(@NotNull Project project, JSONObject jsonObject) {
        String tempFilePath = jsonObject.getString("tempFilePath");
        String basePath = project.getBasePath();
        existingPaths.computeIfAbsent(basePath, key -> new HashSet<>());
        Set<String> paths = existingPaths.get(basePath);
        if (paths.contains(tempFilePath)) {
            return;
        }
        resultMap.computeIfAbsent(basePath, key -> new ArrayList<>());
        List<JSONObject> list = resultMap.get(basePath);
        paths.add(tempFilePath);
        list.add(jsonObject);
    }

    /**
     * Applies a batch of write/replace tool blocks from the webview. Each edit is written into the
     * real file, its pre-edit text is kept as a ".modify" backup, and the full pending list for
     * the project is then sent back. The message carries "diffViewPreview", "blocks", "mode" and
     * "arguments".
     */
    public void stageGenerateContent(@NotNull Project project, String message, JSONObject jsonObjectMessage) {
        // The asynchronous VFS refresh picks up outside disk changes before the documents are read
        // below.
        LocalFileSystem.getInstance().refresh(true);
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        Boolean diffViewPreview = data.getBoolean("diffViewPreview");
        // With preview on, the agent's open diff is closed before the edits are applied.
        if (diffViewPreview) {
            DiffView view = AgentService.getInstance(project).getDiffView();
            if (Objects.nonNull(view)) {
                view.closeDiff();
            }
        }
        JSONArray blocks = data.getJSONArray("blocks");
        if (blocks == null || blocks.isEmpty()) {
            log.error("No blocks found in the message.");
            return;
        }
        String basePath = project.getBasePath();
        Map<String, String> inputArguments = data.getObject("arguments", Map.class);
        // Stops before any file is touched when the write tool is not supported for this mode and
        // these arguments.
        if (!ModelSupportToolsEnum.checkWriteIsSupport(data.getString("mode"), inputArguments)) {
            return;
        }

        // The accept directory under the project holds the ".modify" backups that save, clear and
        // diff preview later look up by file name.
        File directory = new File(basePath + Constants.ACCEPT_DIR);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                log.error("Failed to create directory: " + basePath);
                return;
            }
        }

        for (Object blockobj : blocks) {
            // Each block is round-tripped through its string form, so entries arriving as JSON
            // objects or as JSON strings are both handled.
            JSONObject block = JSONObject.parseObject(blockobj.toString());
            JSONObject arguments = block.getJSONObject("arguments");
            String toolName = block.getString("name");

            if (toolName == null || arguments == null) {
                log.error("Type or Arguments are missing in a block.");
                continue;
            }

            // 提前计算共通值
            String path = arguments.getString("path");
            String filePathSdk = arguments.getString("file_path");
            if (!StringUtils.isEmpty(filePathSdk)) {
                // 兼容sdk场景
                path = filePathSdk;
            }

            if (StringUtils.isEmpty(path)) {
                log.error("Path is missing in an argument.");
                continue;
            }

            // Only the file name is kept, so the backup path depends on the name alone:
            // "src/app/Main.java" becomes "<base><ACCEPT_DIR>/Main.java.modify".
            String fileName = new File(basePath + File.separator + path).getName();
            String filePath = basePath + Constants.ACCEPT_DIR + File.separator + fileName + ".modify";
            if (!StringUtils.isEmpty(filePathSdk)) {
                // 兼容sdk场景
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tempFilePath", filePath);
                jsonObject.put("block", block);
                addUniqueByTempFilePath(project, jsonObject);
                continue;
            }

            // Rejects paths that resolve outside the project, for example "../other/File.java".
            if (!isWithinBasePath(basePath, path)) {
                log.error("Path is outside the project: {}", path);
                continue;
            }

            // 合并文件确认内容
            if (StringUtils.equals(toolName, "write_to_file")) {
                JSONObject jsonObject = getWriteToFile(project, arguments, path, filePath, block);
                if (jsonObject != null) {
                    addUniqueByTempFilePath(project, jsonObject);
                }
            } else if (StringUtils.equals(toolName, "replace_in_file")) {
                JSONObject jsonObject = getReplaceInfile(project, arguments, path, basePath, filePath, fileName, block);
                if (jsonObject != null) {
                    addUniqueByTempFilePath(project, jsonObject);
                }
            }
        }

        // Sends this project's whole pending list, including entries staged by earlier calls.
        List<JSONObject> resultList = resultMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(project.getBasePath()))
                .map(Map.Entry::getValue)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);

    }

    /**
     * Accepts edits: for each block in the message (an array of {"block": ...}), the matching
     * pending entry and its ".modify" backup are removed, so the file keeps its new contents, and
     * the file is opened in the editor. EDIT and WRITE tools give their "file_path" as is; other
     * tools use "path", checked against and resolved under the project base path.
     */
    public void saveGenerateContent(@NotNull Project project, String message) {
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        List<JSONObject> blocks = new ArrayList<>();
        JSONArray jsonArray = JSONArray.parseArray(message);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            JSONObject block = item.getJSONObject("block");
            blocks.add(block);
        }
        List<JSONObject> resultList = resultMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(project.getBasePath()))
                .map(Map.Entry::getValue)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        for (JSONObject block : blocks) {
            JSONObject arguments = block.getJSONObject("arguments");
            String originPath = arguments.getString("path");
            String toolName = block.getString("name");
            String path = arguments.getString("file_path");
            if (!CodeAgentToolTypeEnum.EDIT.getToolName().contains(toolName) && !CodeAgentToolTypeEnum.WRITE.getToolName().contains(toolName)) {
                if (!isWithinBasePath(project.getBasePath(), originPath)) {
                    log.error("Path is outside the project: {}", originPath);
                    continue;
                }
                path = project.getBasePath() + File.separator + originPath;
            }
            // 目标文件路径及文件名
            final String fullPath = path;
            String name = new File(fullPath).getName();

            File file = new File(path);
            // A missing target gets its parent directories created so that the later refresh and
            // open can find it.
            if (!file.exists()) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }

            // Matches by backup file name, mirroring how stageGenerateContent names it. A match is
            // also removed from the stored list and the dedupe set before the backup file is
            // deleted, so all three stay in step.
            resultList.removeIf(result -> {
                String tempFilePath = result.getString("tempFilePath");
                File tempFile = new File(tempFilePath);
                boolean isMatch = tempFile.getName().equals(name + ".modify");
                if (isMatch) {
                    if (existingPaths.containsKey(project.getBasePath())) {
                        existingPaths.get(project.getBasePath()).remove(tempFilePath);
                    }
                    if (resultMap.containsKey(project.getBasePath())) {
                        List<JSONObject> jsonObjects = resultMap.get(project.getBasePath());
                        jsonObjects.removeIf(jsonObject -> jsonObject.getString("tempFilePath").equals(tempFilePath));
                    }
                    // 删除文件
                    boolean isDeleted = tempFile.delete();
                    if (!isDeleted) {
                        log.warn("Failed to delete file: " + tempFile.getAbsolutePath());
                    }
                }
                return isMatch;
            });

            // 刷新文件系统并打开文件
            LocalFileSystem.getInstance().refresh(true);

            // Opening in an editor is queued on the event dispatch thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullPath);
                if (virtualFile != null && virtualFile.exists()) {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true);
                }
            });
        }

        // 更新结果列表并发送消息
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }


    /**
     * Reverts edits: for each matching pending entry, the original file is restored from its
     * ".modify" backup, then the backup and the entry are removed. Paths are derived exactly as in
     * saveGenerateContent, and backups are matched by file name plus ".modify".
     */
    public void clearGenerateContent(@NotNull Project project, String message) {
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        List<JSONObject> blocks = new ArrayList<>();
        JSONArray jsonArray = JSONArray.parseArray(message);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            JSONObject block = item.getJSONObject("block");
            blocks.add(block);
        }
        List<JSONObject> resultList = resultMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(project.getBasePath()))
                .map(Map.Entry::getValue)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        for (JSONObject block : blocks) {
            JSONObject arguments = block.getJSONObject("arguments");
            String originPath = arguments.getString("path");
            String toolName = block.getString("name");
            String path = arguments.getString("file_path");
            if (!CodeAgentToolTypeEnum.EDIT.getToolName().contains(toolName) && !CodeAgentToolTypeEnum.WRITE.getToolName().contains(toolName)) {
                if (!isWithinBasePath(project.getBasePath(), originPath)) {
                    log.error("Path is outside the project: {}", originPath);
                    continue;
                }
                path = project.getBasePath() + File.separator + originPath;
            }
            final String originFilePath = path;
            String originFileName = new File(originFilePath).getName();
            resultList.removeIf(result -> {
                String tempFilePath = result.getString("tempFilePath");
                File tempFile = new File(tempFilePath);
                boolean isMatch = tempFile.getName().equals(originFileName + ".modify");
                if (isMatch) {
                    if (existingPaths.containsKey(project.getBasePath())) {
                        existingPaths.get(project.getBasePath()).remove(tempFilePath);
                    }
                    if (resultMap.containsKey(project.getBasePath())) {
                        List<JSONObject> jsonObjects = resultMap.get(project.getBasePath());
                        jsonObjects.removeIf(jsonObject -> jsonObject.getString("tempFilePath").equals(tempFilePath));
                    }
                    // 写入工具先删除生成的文件
                    if (CodeAgentToolTypeEnum.WRITE.getToolName().contains(toolName)) {
                        boolean isOriginFileDeleted = new File(originFilePath).delete();
                        if (!isOriginFileDeleted) {
                            log.error("Failed to delete file: " + originFilePath);
                        }
                    }
                    // 将 tempFilePath 文件中的数据写回 originPath
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(tempFilePath);
                    if (virtualFile != null && virtualFile.exists()) {
                        // The backup's document is read inside a read action, as IntelliJ requires
                        // for document access off the event thread.
                        Document document = com.intellij.openapi.application.ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                        if(!Objects.isNull(document)) {
                            String text = document.getText();
                            // An empty backup means the file did not exist before the write
                            // (getWriteToFile stores "" for a new file), so reverting deletes it
                            // instead of leaving an empty file. A non-empty backup is copied over
                            // the file.
                            if (StringUtils.isEmpty(text)) {
                                boolean isOriginFileDeleted = new File(originFilePath).delete();
                                if (!isOriginFileDeleted) {
                                    log.error("Failed to delete file: " + originPath);
                                }
                            } else {
                                try {
                                    Files.copy(Paths.get(tempFilePath), Paths.get(originFilePath),
                                            StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e) {
                                    log.error("copy file error");
                                }
                            }
                        }
                    }

                    // 删除文件
                    boolean isDeleted = tempFile.delete();
                    if (!isDeleted) {
                        log.warn("Failed to delete file: " + tempFile.getPath());
                    }
                }
                return isMatch;
            });

        }
        // Refreshes the VFS so the editor sees the restored and deleted files.
        LocalFileSystem.getInstance().refresh(true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Shows a diff between a file's ".modify" backup (left) and its current disk contents (right).
     * "path" is taken as given if that file exists, otherwise it is resolved under the project
     * base path. If no backup matches, a null left file is still passed to the diff view.
     */
    public void openDiffPreview(@NotNull Project project, String message) {
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        String path = data.getString("path");
        // 右侧修改后内容
        File fullPathFile = new File(path);
        if (!fullPathFile.exists()) {
            fullPathFile = new File(project.getBasePath() + File.separator + path);
        }
        File originPathFile = fullPathFile;
        DiffView diffView = new DiffView(project, "");
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(originPathFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with the platform separator and a trailing separator is
                // always added, so the right-hand text ends with a newline even when the file does
                // not.
                contentBuilder.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            log.error("get content error");
        }
        String rightFileContent = contentBuilder.toString();

        String tempPath = project.getBasePath() + Constants.ACCEPT_DIR;
        VirtualFile leftFile = null;
        File directory = new File(tempPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (Objects.isNull(files)) {
                log.error("No files found in the directory.");
                return;
            }
            // Backups are named after the file name only, so the last path segment is all that is
            // needed for matching.
            String name = new File(project.getBasePath() + File.separator + path).getName();
            for (File file : files) {
                if (file.getName().equals(name + ".modify")) {
                    // 左侧修改前内容
                    String tempFilePath = Constants.ACCEPT_DIR + File.separator + file.getName();
                    leftFile = FileUtils.getFileByPath(tempFilePath, project);
                }
            }
            VirtualFile finalLeftFile = leftFile;
            // The diff view is updated on the event dispatch thread.
            ApplicationManager.getApplication()
                    .invokeLater(
                            () -> diffView.updateDiffRequest(finalLeftFile, originPathFile.getPath(), rightFileContent));
        } else {
            log.error("Directory does not exist or is not a directory.");
        }


    }

    /**
     * Only re-sends this project's current pending list; no files or stored state are changed.
     */
    public void rejectGenerateContent(@NotNull Project project) {
        List<JSONObject> resultList = resultMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(project.getBasePath()))
                .map(Map.Entry::getValue)
                .flatMap(List::stream)
                .collect(Collectors.toList());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Normalizes both paths before comparing, so ".." segments are resolved first. With base
     * "/work/app", "src/A.java" gives "/work/app/src/A.java" (inside) and "../other/A.java" gives
     * "/work/other/A.java" (outside). Path.startsWith compares whole components, so "/work/app2"
     * does not count as inside "/work/app". Paths that cannot be parsed count as outside.
     */
    private static boolean isWithinBasePath(String basePath, String path) {
        if (path == null) {
            return false;
        }
        try {
            Path base = Paths.get(String.valueOf(basePath)).toAbsolutePath().normalize();
            Path target = Paths.get(basePath + File.separator + path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Nullable
    private JSONObject getWriteToFile(@NotNull Project project, JSONObject arguments, String path, String filePath, JSONObject block) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String content = arguments.getString("content");
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        File originFile = new File(project.getBasePath() + File.separator + path);
        if (!originFile.getParentFile().exists()) {
            if (!originFile.getParentFile().mkdirs()) {
                log.error("File path creation failed");
            }
        }
        // 非html文件还原转义的尖括号
        if (!path.endsWith(".html")) {
            // Outside HTML files, escaped angle brackets from the model are turned back into "<"
            // and ">".
            content = content.replace("&lt;", "<").replace("&gt;", ">");
        }
        String originContent = "";
        // A new file leaves originContent as "", which clearGenerateContent later treats as
        // "delete on revert".
        if (originFile.exists()) {
            StringBuilder contentBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(originFile), StandardCharsets.UTF_8))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    contentBuilder.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                log.error("get content error");
            }
            originContent = contentBuilder.toString();
        }
        // ".modify" 文件用于存储修改前的原始内容
        if (!Files.exists(Paths.get(filePath))) {
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(new File(filePath), false), StandardCharsets.UTF_8))) {
                writer.write(originContent);
            } catch (IOException e) {
                log.error("Error writing to file: " + filePath, e);
                return null;
            }
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(originFile, false), StandardCharsets.UTF_8))) {
            writer.write(content);
            String finalFilePath = project.getBasePath() + File.separator + path;
            // The editor opening is queued after the write, on the event dispatch thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalFilePath);
                if (virtualFile != null && virtualFile.exists()) {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true);
                    log.info("write to file succeed: {}", finalFilePath);
                }
            });
        } catch (IOException e) {
            log.error("Error writing to file: " + filePath, e);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tempFilePath", filePath);
        jsonObject.put("block", block);
        return jsonObject;
    }

    /**
     * Applies a replace_in_file block and returns its pending entry. It returns null when the diff
     * is empty or yields no blocks, when the file or its document cannot be found, or when the
     * search text of the blocks is not found in the document text. The tool flag is set before any
     * of these checks.
     */
    @Nullable
    private JSONObject getReplaceInfile(@NotNull Project project, JSONObject arguments, String path, String basePath, String filePath, String fileName, JSONObject block) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String replaceContent = arguments.getString("diff");
        if (StringUtils.isEmpty(replaceContent)) {
            return null;
        }
        List<ReplaceBlock> replaceBlock = ReplaceInFileTool.parseDiffBlocks(replaceContent);
        if (replaceBlock.isEmpty()) {
            return null;
        }
        // 遍历replaceBlock，检查SEARCH部分是否与文件内容相同
        VirtualFile originFile = FileUtils.getFileByPath(path,project);
        if (originFile == null) {
            return null;
        }
        Document originDocument = com.intellij.openapi.application.ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(originFile));
        if(Objects.isNull(originDocument)) {
            return  null;
        }
        String originText = originDocument.getText();
        // The disk contents are kept in originFileText; the search check below uses the document
        // text instead, which can include unsaved edits.
        originFileText = FileUtils.readFileContent(new File(project.getBasePath() + File.separator + path));
        boolean containsSearchText = ReplaceInFileTool.isContainsSearchTextByRe(replaceBlock,originText);
        if (!containsSearchText) {
            return null;
        }
        // The backup is copied only the first time, so later replaces keep the earliest pre-edit
        // contents. A failed copy is logged and the edit still proceeds.
        if (!Files.exists(Paths.get(filePath))) {
            try {
                Files.copy(Paths.get(basePath + File.separator + path), Paths.get(filePath));
            } catch (IOException e) {
                log.error("copy file error");
            }
        }
        VirtualFile targetFile = FileUtils.getFileByPath(path,project);
        if (targetFile == null) {
            return null;
        }
        Document targetDocument = com.intellij.openapi.application.ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(targetFile));
        if(Objects.isNull(originDocument)) {
            return  null;
        }
        String targetText = targetDocument.getText();
        // The edits start from the document text and are written to the file at base path plus
        // path.
        replaceTextAndSaveToFile(replaceBlock, project.getBasePath() + File.separator + path, targetText, project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tempFilePath", filePath);
        jsonObject.put("block", block);
        return jsonObject;
    }

    /**
     * Applies the blocks in order to a running copy of the text, replacing only the first
     * occurrence of each search string. For example, "a b a" with search "a" and replace "c"
     * becomes "c b a". The whole file is rewritten and an editor open is queued after each block,
     * so n blocks cause n writes; a block whose search text is absent leaves the text unchanged
     * but still rewrites the file.
     */
    private void replaceTextAndSaveToFile(List<ReplaceBlock> replaceBlock, String filePath, String targetText, Project project) {
        for (ReplaceBlock replace : replaceBlock) {
            String search = replace.getSearch();
            String replaceText = replace.getReplace();

            // 非html文件还原转义的尖括号
            if (!filePath.endsWith(".html")) {
                replaceText = replaceText.replace("&lt;", "<").replace("&gt;", ">");
            }
            // 从targetText里面只替换第一个匹配的search内容
            targetText = StringUtils.replace(targetText, search, replaceText, 1);
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(new File(filePath), false), StandardCharsets.UTF_8))) {
                writer.write(targetText);
                String finalFilePath = filePath;
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalFilePath);
                    if (virtualFile != null && virtualFile.exists()) {
                        FileEditorManager.getInstance(project).openFile(virtualFile, true);
                        log.info("replace in file succeed: {}", finalFilePath);
                    }
                });
            } catch (IOException e) {
                log.error("Error replace in file: " + filePath, e);
            }
        }
    }

    /**
     * Adds the response's prompt token count to each output's arguments. For plan_mode_respond it
     * replaces the arguments with the text between "<response>" and the last "</response>" of
     * questionText. The new arguments hold only what responseMap contains, which includes
     * "prompt_token" only when the original arguments were null.
     */
    public void parseCodeAgentOutPut(ChatStreamResponse response, String questionText) {
        List<ModelOutPut> modelOutPut = response.getOutput();
        if (CollectionUtils.isEmpty(modelOutPut)) {
            return;
        }
        for (ModelOutPut out : modelOutPut) {
            JSONObject arguments = out.getArguments();
            Map<String, String> responseMap = new HashMap<>();
            if (Objects.isNull(arguments)) {
                responseMap.put("prompt_token", String.valueOf(response.getPromptTokens()));
                out.setArguments(JSONObject.parseObject(JSON.toJSONString(responseMap)));
            } else {
                arguments.put("prompt_token", String.valueOf(response.getPromptTokens()));
                out.setArguments(arguments);
            }
            // 获取plan_mode_respond的arguments
            if (!Objects.isNull(out) && ToolsType.PLAN_MODE_RESPOND.getToolName().equals(out.getName())) {
                // 10 is the length of "<response>". For "x<response>hi</response>" the start is 1
                // + 10 = 11 and the end is 13, giving "hi". Without the opening tag the start is 0
                // and the arguments are not replaced.
                int respondStartIndex = questionText.contains("<response>") ? questionText.indexOf("<response>") + 10 : 0;
                // 添加结束index
                int respondEndIndex = questionText.contains("</response>") ? questionText.lastIndexOf("</response>") : questionText.length();
                if (respondStartIndex > 0) {
                    responseMap.put("response", questionText.substring(respondStartIndex, respondEndIndex));
                    out.setArguments(JSONObject.parseObject(JSON.toJSONString(responseMap)));
                }
            }
        }
        response.setOutput(modelOutPut);
    }

    /**
     * Builds the task parameters for an agent-mode request and caches them under the project id
     * for later re-answers. On a re-answer that carries "taskParameters", the cached map is taken,
     * "isReAnswer" is added and the webview's values override both. Otherwise the map is built
     * fresh: project identity, sub-agent state, the tool list with MCP tools added, optional
     * webview fields, tool results and environment details.
     */
    public Map<String, Object> buildAgentModeParameters(@NotNull Project project, Map<String, Object> valueMap, JSONObject jsonObjectFromWebview) {
        Map<String, Object> taskParameters = new HashMap<>();
        String projectId = LoginService.getInstance().getId() + "_" + project.getName();
        // 重新回答，则不需要执行下面的流程
        if (Boolean.parseBoolean(valueMap.getOrDefault("reAnswer", Boolean.FALSE).toString())) {
            JSONObject lastMsgBody = (JSONObject) valueMap.get("taskParameters");
            if (lastMsgBody != null) {
                taskParameters.putAll(TaskParameterCache.getInstance().getParameter(projectId));
                taskParameters.put("isReAnswer", Boolean.TRUE);
                taskParameters.putAll(lastMsgBody);
                log.info("enter reanswer step: {}", JSON.toJSONString(taskParameters));
                return taskParameters;
            }
        }
        JSONObject msgTaskParameters = (JSONObject) valueMap.get("taskParameters");

        taskParameters.put("projectId", projectId);
        taskParameters.put("project_name", project.getName());
        taskParameters.put("isNewClient", Boolean.TRUE);
        taskParameters.put("routerVersion", Routerversionenum.VERSION_V2.getVersionNum());
        taskParameters.put("isSubAgent", sudAgentFlag);
        Boolean codebaseSearch = CodeBaseService.getInstance().checkCodebaseSearchEnable(project);;
        taskParameters.put("codebase_search", codebaseSearch);
        // Copied through JSON so that adding the MCP server tools below does not change the array
        // loadToolsPrompt returned.
        JSONArray toolsPrompt = JSONArray.parseArray(loadToolsPrompt(codebaseSearch).toJSONString());
        if (sudAgentFlag) {
            // Requires sudAgentArguments to contain "subagent_type" whenever the sub-agent flag is
            // set.
            taskParameters.put("subAgent_type", sudAgentArguments.get("subagent_type").toString());
        }
        if (Objects.nonNull(msgTaskParameters) && msgTaskParameters.containsKey("personalPrompt")) {
            taskParameters.put("personalPrompt", msgTaskParameters.getString("personalPrompt"));
        }
        taskParameters.put("preferred_language", CodeElfPersistentState.getInstance().chatLangSwitchFlag);
        // 初始化mcp工具数据
        ServerManagementUtil serverManagementUtil = new ServerManagementUtil();
        JSONArray mcpServers = serverManagementUtil.getServerWithToolsCodeAgent(project);
        // 将工具添加进toolsPrompt中
        if (ObjectUtils.isNotEmpty(mcpServers)) {
            toolsPrompt.addAll(mcpServers);
        }
        taskParameters.put("tools", toolsPrompt);
        if (valueMap.containsKey("expert_rules")) {
            taskParameters.put("expert_rules", valueMap.get("expert_rules"));
        }
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        if (valueMap.containsKey("previous_response_id")) {
            taskParameters.put("previous_response_id", valueMap.get("previous_response_id"));
        }
        if (valueMap.containsKey("tool_results")) {
            // 处理工具执行结果
            agentModeToolResult(project,valueMap, taskParameters,jsonObjectFromWebview);
        }

        // 初始化diffview预览状态
        if (valueMap.containsKey("diffViewPreview")) {
            taskParameters.put("diffViewPreview", valueMap.get("diffViewPreview"));
        }

        // 当前模式，默认为code
        String mode = valueMap.getOrDefault("planActMode", "code").toString();
        String toDoListCache = valueMap.getOrDefault("todoListCache", "").toString();
        // 初始化CodeAgent配置
        initCodeAgentParameter(project, taskParameters, mode, toDoListCache);
        // Stored so that a later re-answer can start from these parameters.
        TaskParameterCache.getInstance().addCache(projectId, taskParameters);
        return taskParameters;
    }

    /**
     * Chooses the tool set by sub-agent type, or "Default" outside a sub-agent. A cached set gets
     * the RAG description added and, when codebase search is off, the codebase search tool
     * removed. An unknown key falls back to re-reading the default resource; that fallback gets
     * the RAG description but the codebase search tool is not removed. For example, subagent_type
     * "Explore" with search off yields the Explore tools minus codebase search.
     */
    private JSONArray loadToolsPrompt(Boolean codebaseSearch) {
        String toolName = this.sudAgentFlag ? sudAgentArguments.get("subagent_type").toString() : DEFAULT_TOOLS_PROMPT;
        JSONArray toolArray = null;
        if (TOOLS_PROMPT_CACHE.containsKey(toolName)) {
            toolArray = TOOLS_PROMPT_CACHE.get(toolName);
            toolArray = updateRagToolDescription(toolArray);
            if (!codebaseSearch) {
                return new JSONArray(removeCodeBaseToolPrompt(toolArray));
            } else {
                return toolArray;
            }
        }
        toolArray = readFilesAsArrayWithPath(TOOLS_PROMPT_PATH.get(DEFAULT_TOOLS_PROMPT));
        toolArray = updateRagToolDescription(toolArray);
        return toolArray;
    }

    /**
     * Returns a new array of copies; each element is re-parsed from its JSON string, so the cached
     * arrays are never modified. Only "function" entries whose function name is "RagSearch"
     * (case-insensitive) get the formatted knowledge-base description appended.
     */
    private JSONArray updateRagToolDescription(JSONArray toolArray) {
        List<JSONObject> toolList = toolArray.stream().map(e -> {
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(e));
            String type = jsonObject.getString("type");
            JSONObject func = jsonObject.getJSONObject("function");
            // 更新RagSearch工具的的description
            if ("function".equalsIgnoreCase(type) && Objects.nonNull(func)
                    && "RagSearch".equalsIgnoreCase(func.getString("name"))) {
                String description = func.getString("description");
                description += String.format(RAG_DESCRIPTION, JSON.toJSONString(tool.description()));
                func.put("description", description);
                jsonObject.put("function", func);
                return jsonObject;
            }
            return jsonObject;
        }).collect(Collectors.toList());
        return JSON.parseArray(JSON.toJSONString(toolList));

    }

    @NotNull
    private static List<Object> removeCodeBaseToolPrompt(JSONArray toolArray) {
        return toolArray.stream().filter(toolObj -> {
            JSONObject tool = JSONObject.parseObject(JSON.toJSONString(toolObj));
            JSONObject function = tool.getJSONObject("function");
            return !CodeAgentToolTypeEnum.CODEBASE_SEARCH.getToolName().equals(function.getString("name"));
        }).collect(Collectors.toList());
    }

    /**
     * Reads a classpath resource as one string and parses it as a JSON array. Lines are joined
     * without separators, which is harmless for JSON whitespace. A missing resource, a null parse
     * or any exception gives an empty array rather than null.
     */
    private static JSONArray readFilesAsArrayWithPath(String tools) {
        try (InputStream is = CodeAgentService.class.getResourceAsStream(tools)) {
            // 检查is是否为null
            if (is == null) {
                log.warn("Tools JSON file not found: {}", tools);
                return new JSONArray();
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            JSONArray toolsJson = JSONObject.parseArray(sb.toString());
            if (Objects.isNull(toolsJson)) {
                log.warn("Failed to parse tools JSON file:{}", tools);
                return new JSONArray();
            }
            return toolsJson;
        } catch (Exception e) {
            log.error("Failed to parse tools JSON file:{}", e.getMessage(), e);
            return new JSONArray();
        }
    }

    /**
     * The tool flag decides approval. When set, results are kept as sent, with any "arguments"
     * given as a JSON string parsed into an object; a string that fails to parse is left as is.
     * When not set, every result is marked with the REJECT constant's name and the flag is reset.
     * In both branches only JSONObject entries are kept, and the list replaces "tool_result".
     */
    private void agentModeToolResult(@NotNull Project project, Map<String, Object> valueMap, Map<String, Object> taskParameters, JSONObject jsonObjectFromWebview) {
        // 处理工具执行结果
        if (ChatMessageManager.getInstance(project).isToolFlag()) {
            // 接受
            // 这里我们取前端返回的消息体json格式字段
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            // 解析为List<JSONObject>
            List<JSONObject> agentToolResults = new ArrayList<JSONObject>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        try {
                            JSONObject arguments = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", arguments);
                        } catch (Exception e) {
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResults.add(toolResult);
                }
            }
            taskParameters.put("tool_result", agentToolResults);
        } else {
            // 拒绝
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            // 解析为List<JSONObject>
            List<JSONObject> agentToolResults = new ArrayList<JSONObject>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    if (toolResult != null) {
                        String status = StatusEnum.REJECT.name();
                        toolResult.put("status", status);
                        agentToolResults.add(toolResult);
                    }
                }
            }
            taskParameters.put("tool_result", agentToolResults);
            ChatMessageManager.getInstance(project).setToolFlag(false);
        }
    }

    private void initCodeAgentParameter(@NotNull Project project, @NotNull Map<String, Object> taskParameters, String planActMode, String toDoListCache) {
        // 环境上下文信息
        EnvironmentDetails envDetails = new EnvironmentDetails();
        String basePath = project.getBasePath();
        List<String> openFiles = FileContextUtil.getCurrentOpenedFilesPaths(project);
        envDetails.setOpenFiles(FileContextUtil.calculateRelativePath(basePath, openFiles));
        List<String> visibleFiles = FileContextUtil.getVisibleFilesPaths(project);
        envDetails.setVisibleFiles(FileContextUtil.calculateRelativePath(basePath, visibleFiles));
        List<String> recentlyModifiedFiles = FileContextUtil.getChangedFilesPaths(project);
        envDetails.setRecentlyModifiedFiles(FileContextUtil.calculateRelativePath(basePath, recentlyModifiedFiles));
        envDetails.setCurrentWorkingDirectory(basePath);
        List<String> currentWorkingDirectoryFiles = FileContextUtil.getCurrentWorkingDirectoryFiles(project);
        envDetails.setCurrentWorkingDirectoryFiles(currentWorkingDirectoryFiles);
        envDetails.setCurrentMode(planActMode);
        envDetails.setUpdateTodoListContent(toDoListCache);
        envDetails.setCurrentDate(LocalDateTime.now().toString());
        envDetails.setOsVersion(PlatformUtils.getPlatform());
        taskParameters.put("environmentDetails", envDetails);

        // codebase配置
        Map<String, String> codeBaseSearch = new HashMap<>();
        if (Objects.nonNull(CodebaseConfigPersistentState.getInstance().stateValue)) {
            String codebaseSwitch = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue).getString("codebaseSwitch");
            boolean codebaseIndexEnabled = !"Off".equalsIgnoreCase(codebaseSwitch); // CodebaseSwitch为Off表示关闭
            codeBaseSearch.put("codebaseIndexEnabled", String.valueOf(codebaseIndexEnabled));
        }
        taskParameters.put("codebaseSearch", codeBaseSearch);
    }

    /**
     * For a "Read" tool result whose "arguments" has a "file_path" that resolves to a file,
     * appends a file entry to the webview's moduleInfo.globalContextList. Each missing piece is
     * logged and the method returns without changes. The relative path strips the project folder
     * prefix, so "/work/app/src/A.java" under "/work/app" becomes "src/A.java"; start and end
     * lines are both set to -1.
     */
    private void initAgentWebViewJson(JSONObject toolResult, JSONObject jsonObjectFromWebview)
    {
        try {
            if (toolResult == null || jsonObjectFromWebview == null) {
                log.warn("initAgentWebViewJson failed: toolResult or jsonObjectFromWebview is null.");
                return;
            }

            // 1. 安全地获取 name 并判断
            String toolName = toolResult.getString("name");
            if (toolName == null || toolName.trim().isEmpty()) {
                log.warn("initAgentWebViewJson failed: 'name' is null or empty in toolResult.");
                return;
            }

            if (!AGENT_READ_TOOL.contains(toolName)) {
                return;
            }

            // 2. 安全地获取 arguments
            JSONObject arguments = toolResult.getJSONObject("arguments");
            if (arguments == null) {
                log.warn("initAgentWebViewJson failed: 'arguments' is null for tool: " + toolName);
                return;
            }

            // 3. 安全地获取 file_path
            String filePath = arguments.getString("file_path");
            if (filePath == null || filePath.trim().isEmpty()) {
                log.warn("initAgentWebViewJson failed: 'file_path' is null or empty for tool: " + toolName);
                return;
            }

            // 4. 安全地获取 VirtualFile
            VirtualFile file = FileUtils.getFileByPath(filePath, project);
            if (file == null) {
                log.warn("initAgentWebViewJson failed: VirtualFile not found for path: " + filePath);
                return;
            }

            // 5. 处理路径
            String fp = file.getPath();
            String basePath = FileUtils.getProjectBaseFolder(project).getPath();
            String path = fp.replaceFirst(basePath + "/", "");

            // 6. 安全地操作 moduleInfo
            JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                log.warn("initAgentWebViewJson failed: 'moduleInfo' is null in webView data.");
                return;
            }

            // 7. 安全地操作 globalContextList
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            if (globalContextList == null) {
                log.warn("initAgentWebViewJson failed: 'globalContextList' is null in moduleInfo.");
                return;
            }

            JSONObject fileJsonObject = new JSONObject();
            fileJsonObject.put("isFromMessages", Boolean.TRUE);
            fileJsonObject.put("type", "file");
            JSONObject value = new JSONObject();
            value.put("endLine", -1);
            value.put("path", path);
            value.put("displayName", file.getName());
            value.put("startLine", -1);
            value.put("absolutePath", file.toString());
            fileJsonObject.put("value", value);

            // 安全地添加元素
            globalContextList.add(fileJsonObject);
            moduleInfo.put("globalContextList", globalContextList);
            jsonObjectFromWebview.put("moduleInfo", moduleInfo);
        } catch (Exception e) {
            log.warn("init file msg error : ", e.getMessage());
        }
    }

    /**
     * Copies "tool_result" from the message's task parameters into valueMap as "tool_results",
     * mapping status "ok" to the APPROVE status and "no" to REJECT; other statuses pass through.
     * Non-object entries are dropped, and a missing or empty list leaves valueMap unchanged.
     */
    public void addToolResult(@NotNull Project project, Map<String, Object> valueMap) {
        ChatMessageUtil.expertiese(project, valueMap);

        JSONObject taskParameterObj = (JSONObject) valueMap.get("taskParameters");
        if (taskParameterObj != null) {
            JSONArray toolResult = taskParameterObj.getJSONArray("tool_result");
            JSONArray parsedToolResult = new JSONArray();
            if (toolResult != null && !toolResult.isEmpty()) {
                for (Object toolResultObj : toolResult) {
                    if (toolResultObj instanceof JSONObject) {
                        JSONObject toolResultItem = (JSONObject) toolResultObj;
                        // 安全获取工具名称
                        String toolName = toolResultItem.getString("name");
                        String status = toolResultItem.getString("status");

                        // 根据状态值进行转换
                        if ("ok".equalsIgnoreCase(status)) {
                            toolResultItem.put("status", StatusEnum.APPROVE.getStatus());
                        } else if ("no".equalsIgnoreCase(status)) {
                            toolResultItem.put("status", StatusEnum.REJECT.getStatus());
                        }
                        parsedToolResult.add(toolResultItem);
                    }
                }
                valueMap.put("tool_results", parsedToolResult);
            }
        }
    }

    /**
     * Marks the request as an agent call and adds the scene mapping, whose last two levels are
     * "<gpt>-<mode>". The completion and human-request flags are those recorded by
     * codeAgentSendChatMsg, defaulting to false when unset.
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        extraParams.put("isAgent", Boolean.valueOf(true));
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("cardtype", "CodeAgent");
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "CodeAgent");
        sceneMapping.put("tertiary", requestDottingInfo.getGpt() + "-" + requestDottingInfo.getMode());
        sceneMapping.put("quaternary", requestDottingInfo.getGpt() + "-" + requestDottingInfo.getMode());
        sceneMapping.put("source", "示例公司/示例事业群/甲部门/乙部门/丙小组");
        extraParams.put("sceneMapping", sceneMapping);
        Boolean isTaskCompleted = Boolean.FALSE;
        Boolean isHumanRequest = Boolean.FALSE;
        if (Objects.nonNull(requestDottingInfo.getAgentParams())) {
            isTaskCompleted = (Boolean) requestDottingInfo.getAgentParams().getOrDefault("taskEnd", Boolean.FALSE);
            isHumanRequest = (Boolean) requestDottingInfo.getAgentParams().getOrDefault("isHuman", Boolean.FALSE);
        }
        extraParams.put("isTaskCompleted", isTaskCompleted);
        extraParams.put("isHumanRequest", isHumanRequest);
    }


    /**
     * Starts tracking a new sub-agent: any previous sub-agent state is cleared first, then the
     * sub-agent chat is mapped to its parent and the flag, call id and arguments are set.
     */
    public void saveSubAgentCache(String parentChatId, String subAgentChatId, String toolCallId, JSONObject argument) {
        clearSubAgentCache();
        subAgentParentCache.put(subAgentChatId, parentChatId);
        sudAgentFlag = Boolean.TRUE;
        sudAgentCallId = toolCallId;
        sudAgentArguments = argument;
    }

    /**
     * Resets every sub-agent field; the arguments become an empty object rather than null.
     */
    public void clearSubAgentCache() {
        sudAgentFlag = false;
        sudAgentCompleted = false;
        sudAgentCallId = "";
        sudAgentArguments = new JSONObject();
        subAgentParentCache = new HashMap<>();
    }

    /**
     * Runs a tool on behalf of the SDK only after the tool context checks pass for this project.
     */
    public void executeToolInSdk (String messageValue) {
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        // 执行工具前置校验
        if(!executeToolBefore(jsonObject)) {
           return;
        }
        // 执行工具
        executeTool(jsonObject);
    }

    private void executeToolAfter(JSONObject jsonObject) {

    }

    private boolean executeToolBefore(JSONObject messageValue) {
        return new CodeAgentToolContext().executeHandle(messageValue, project);
    }


    /**
     * Runs each tool in the request's "tool_result" and sends the collected results back to the
     * model in code mode, with the response message id as parent. The loop stops, and no request
     * is sent from here, after an MCP server tool or after any tool that does not use the default
     * execution; tools later in the list are then not run.
     */
    public void executeTool(JSONObject jsonObject) {
        log.info("enter executeTool {}", jsonObject.toJSONString());
        Map<String, CodeAgentBaseToolAbs> toolMap = CodeAgentBaseToolAbs.Tool_MAP;
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        boolean diffViewPreview = jsonObject.getBoolean("diffViewPreview");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        JSONArray resultArray = new JSONArray();
        for (Object toolResultObj : toolResultList) {
            JSONObject toolResult = JSONObject.parseObject(toolResultObj.toString());
            String toolName = toolResult.getString("name");
            CodeAgentBaseToolAbs codeAgentBaseTool = toolMap.get(toolName);
            // The looked-up tool may be null for names not in the map; execute handles "mcp__"
            // names without it.
            execute(jsonObject, toolResult, toolName, codeAgentBaseTool, resultArray);
            // mcp场景的需要直接退出
            if (mcpSever.containsKey(toolName)) {
                return;
            }
            if (Objects.nonNull(codeAgentBaseTool) && !codeAgentBaseTool.isDefaultExecute()) {
                // 不走默认执行逻辑时直接退出
                return;
            }
        }
        taskParameters.put("tool_result", resultArray);
        requestBody.put("diffViewPreview", diffViewPreview);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("currentMode", "code");
        requestBody.put("parentMessageId", jsonObject.getString("responseMessageId"));
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Names starting with "mcp__" go to McpTool whatever the tool map holds. Other tools run from
     * the map, and their result is added to resultArray only under default execution. An unknown
     * name leaves the tool null; the resulting exception is logged and that tool gets no result
     * entry.
     */
    private void execute(JSONObject jsonObject, JSONObject toolResult, String toolName, CodeAgentBaseToolAbs codeAgentBaseTool, JSONArray resultArray) {
        try {
            // 判断工具是否是mcp工具
            if (toolName.startsWith("mcp__")) {
                new McpTool(project).execute(jsonObject, project, toolResult);
                return;
            }
            String execute = codeAgentBaseTool.execute(jsonObject, project, toolResult);
            if (codeAgentBaseTool.isDefaultExecute()) {
                // true表示SDK走默认执行逻辑
                AgentToolResult agentToolResult = codeAgentBaseTool.buildAgentToolExcResult(toolResult, execute);
                resultArray.add(agentToolResult);
            }
        } catch (Exception e) {
            log.error("code Agent execute error : {}", e.getMessage(), e);
        }
    }

    /**
     * Resubmits the request body through the chat manager the same way a click-triggered question
     * is sent.
     */
    public void sendModelRequest (Project project, String message) {
        ChatMessageManager.getInstance(project).addQuestionByClick(message);
    }

    /**
     * The sub-agent step runs first. Both steps use the same taskParameters object from the
     * message, so the tool_result added for a finished sub-agent survives when the re-answer step
     * puts that object into valueMap.
     */
    public void setCodeAgentValueMap(@NotNull JSONObject jsonObjectMessage, Project project, Map<String, Object> valueMap) {
        setSubAgentResult(jsonObjectMessage, project, valueMap);
        setReanswerBody(jsonObjectMessage, project, valueMap);
    }

    /**
     * Folds a finished sub-agent's answer into the parent conversation. It acts only when the
     * message flags completion, comes from the registered sub-agent chat and carries a "value".
     */
    public void setSubAgentResult(JSONObject jsonObjectMessage, @NotNull Project project, Map<String, Object> valueMap) {
        // 判断子智能体调用是否已完成
        JSONObject taskParameters = jsonObjectMessage.getJSONObject("taskParameters");
        if (!isSubAgentCompleted(taskParameters)) {
            return;
        }

        String chatId = jsonObjectMessage.getString("chatId");
        if (!isValidSubAgentRequest(chatId, jsonObjectMessage)) {
            return;
        }

        handleSubAgentCompletion(chatId, project, jsonObjectMessage, valueMap, taskParameters);
    }

    /**
     * Requires the key to be present and true; a missing key counts as not completed.
     */
    private boolean isSubAgentCompleted(JSONObject taskParameters) {
        return taskParameters != null
                && taskParameters.containsKey("isSubAgentComplete")
                && taskParameters.getBoolean("isSubAgentComplete");
    }

    /**
     * Only the chat id stored by saveSubAgentCache passes, so replies from other chats are
     * ignored.
     */
    private boolean isValidSubAgentRequest(String chatId, JSONObject jsonObjectMessage) {
        return chatId != null
                && subAgentParentCache.containsKey(chatId)
                && jsonObjectMessage.containsKey("value");
    }

    /**
     * Switches the message and chat manager back to the parent chat, then builds a Task tool
     * result from the sub-agent's answer. The result is written into the message's task parameters
     * and into valueMap, and the sub-agent is marked completed so that setRequestBody sends a
     * plan-execute request.
     */
    private void handleSubAgentCompletion(String chatId, Project project,
                                          JSONObject jsonObjectMessage, Map<String, Object> valueMap,
                                          JSONObject taskParameters) {

        String parentChatId = subAgentParentCache.get(chatId);
        updateChatId(jsonObjectMessage, project, parentChatId);

        JSONArray resultArray = createToolResultArray(jsonObjectMessage);
        updateTaskParameters(taskParameters, resultArray);
        updateValueMap(valueMap, resultArray);

        markSubAgentAsCompleted();
    }

    private void updateChatId(JSONObject jsonObjectMessage, Project project, String parentChatId) {
        jsonObjectMessage.put("chatId", parentChatId);
        ChatMessageManager.getInstance(project).setMyChatId(parentChatId);
    }

    private JSONArray createToolResultArray(JSONObject jsonObjectMessage) {
        JSONArray resultArray = new JSONArray();
        resultArray.add(buildToolResult(jsonObjectMessage));
        return resultArray;
    }

    /**
     * Builds an approved Task tool result carrying the stored call id and the sub-agent's text, so
     * the parent sees it as the answer to its original tool call.
     */
    private JSONObject buildToolResult(JSONObject jsonObjectMessage) {
        JSONObject toolResult = new JSONObject();
        toolResult.put("name", CodeAgentToolTypeEnum.TASK.getToolName());
        toolResult.put("arguments", createToolArguments());
        toolResult.put("status", "approve");
        toolResult.put("feedback", "");
        toolResult.put("isNewClient", Boolean.TRUE);
        toolResult.put("toolCallId", sudAgentCallId);
        // 提取子代理返回数据
        String inputValue = extractInputValue(jsonObjectMessage);
        toolResult.put("result", inputValue);
        return toolResult;
    }

    /**
     * Requires sudAgentArguments to still hold "subagent_type"; clearSubAgentCache has not run yet
     * at this point.
     */
    private JSONObject createToolArguments() {
        JSONObject argument = new JSONObject();
        argument.put("subAgent_type", sudAgentArguments.get("subagent_type").toString());
        return argument;
    }

    /**
     * Reads value[0].value.input and returns "" when any level is missing. For example,
     * {"value":[{"value":{"input":"done"}}]} gives "done".
     */
    private String extractInputValue(JSONObject jsonObjectMessage) {
        // 兼容子智能体返回无input的场景
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray != null && valueArray.size() > 0) {
            JSONObject firstValue = (JSONObject) valueArray.get(0);
            if (firstValue != null) {
                JSONObject valueObj = firstValue.getJSONObject("value");
                if (valueObj != null) {
                    return valueObj.getString("input");
                }
            }
        }
        return "";
    }

    private void updateTaskParameters(JSONObject taskParameters, JSONArray resultArray) {
        taskParameters.put("tool_result", resultArray);
    }

    /**
     * The result is written both inside valueMap's "taskParameters" (when present) and at the top
     * level as "tool_result".
     */
    private void updateValueMap(Map<String, Object> valueMap, JSONArray resultArray) {
        JSONObject taskParamsInValueMap = (JSONObject) valueMap.get("taskParameters");
        if (taskParamsInValueMap != null) {
            taskParamsInValueMap.put("tool_result", resultArray);
            valueMap.put("taskParameters", taskParamsInValueMap);
        }
        valueMap.put("tool_result", resultArray);
    }

    /**
     * Only the two flags change; the call id, arguments and chat mapping stay until setRequestBody
     * calls clearSubAgentCache.
     */
    private void markSubAgentAsCompleted() {
        sudAgentCompleted = Boolean.TRUE;
        sudAgentFlag = Boolean.FALSE;
    }

    /**
     * Registers the tool name so that executeTool stops after running it.
     */
    public void initMcpServer(StringBuilder mcpToolName, String id) {
        mcpSever.put(mcpToolName.toString(), id);
    }

    /**
     * Sets the question, messages and task type of the outgoing body. After a sub-agent completes,
     * it sends an empty "plan-execute" request and clears the sub-agent state. On a re-answer
     * inside a sub-agent, the sub-agent's prompt becomes the question and the single text message,
     * with task "chat". Any re-answer that carries "tool_result" then becomes "plan-execute",
     * overriding the sub-agent case. Otherwise the text is the question.
     */
    public void setRequestBody(QuestionBodyData body, String text) {
        body.setIsDeltaResponse(true);
        Map<String, Object> taskParameters = body.getTaskParameters();
        if (sudAgentCompleted) {
            // 子代理调用完成后，plan模式重新发起请求的场景
            body.setQuestion("");
            body.setMessages(null);
            body.setTask("plan-execute");

            // 子代理状态结束后，清除子代理缓存
            getInstance(this.project).clearSubAgentCache();
        } else if (Objects.nonNull(taskParameters) && taskParameters.containsKey("isReAnswer")) {
            if (sudAgentFlag) {
                // 子智能体重新回答时，以子智能体的prompt作为问题和消息内容
                JSONObject msgValue = new JSONObject();
                msgValue.put("type", "text");
                msgValue.put("content", sudAgentArguments.get("prompt").toString());
                JSONArray message = new JSONArray();
                message.add(msgValue);
                body.setQuestion(sudAgentArguments.get("prompt").toString());
                body.setMessages(message);
                body.setTask("chat");
            }
            if (taskParameters.containsKey("tool_result")) {
                body.setQuestion("");
                body.setMessages(null);
                body.setTask("plan-execute");
            }

        } else {
            body.setQuestion(text);
        }
    }

    /**
     * On a re-answer the webview's taskParameters replace those in valueMap, since it resends the
     * parameters of the earlier turn.
     */
    public void setReanswerBody(@NotNull JSONObject jsonObjectMessage, Project project, Map<String, Object> valueMap) {
        // 重新回答时，taskParameter由前端返回
        if (jsonObjectMessage.getBooleanValue("reAnswer")) {
            JSONObject taskParameters = jsonObjectMessage.getJSONObject("taskParameters");
            valueMap.put("taskParameters", taskParameters);
        }
    }

    /**
     * True only when the request's extra params name a code agent in "gpt" and the project's
     * repository passes the cached repository check. Parse errors give false.
     */
    public boolean isCodeAgentKia(RequestInfo requestInfo) {
        Boolean isKia = Boolean.FALSE;
        try {
            String extraParams = requestInfo.getExtraParams();
            JSONObject jsonObject = JSONObject.parseObject(extraParams);
            String agentEnName = jsonObject.getString("gpt");
            isKia = AgentUtil.isCodeAgent(agentEnName) && GitUtils.checkKiaRepoByReposUrlFromCache(project);
        } catch (Exception e) {
            log.error("isCodeAgentKia error : ",e);
        }
        return isKia;
    }

    /**
     * Hides the message's options, share and copy controls, hands the output to the agent service
     * and shows edit previews. It always returns false.
     */
    public boolean parseOutputText(ChatMessage chatMessage, boolean inline, ChatInStreamParameters parameters,
                                   ChatStreamResponse response) {
        chatMessage.setHideOpts(true);
        chatMessage.setHideShare(true);
        chatMessage.setHideCopy(true);
        List<ModelOutPut> output = response.getOutput();
        AgentService.getInstance(project).setOutput(output);
        showPreview(output, parameters, chatMessage);
        return false;
    }

    /**
     * Previews are shown only for a non-empty output, and the message then becomes an ADD_RESPONSE
     * carrying that output.
     */
    private void showPreview(List<ModelOutPut> output, ChatInStreamParameters parameters, ChatMessage chatMessage) {
        if (CollectionUtils.isNotEmpty(output)) {
            chatMessage.setOutput(output);
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            showPreview(output, readDiffViewPreview(), parameters.requestDottingInfo);
        }
    }
    /**
     * For function_call items naming the WRITE or EDIT tool, applies the code-line replacement
     * and, when the diff preview setting is on, opens a preview in the shared diffView; other
     * items are skipped. The diffView must have been set by initBeforeOutput.
     */
    private void showPreview(List<ModelOutPut> output, Boolean showDiff, RequestDottingInfoBuilder requestDottingInfo) {
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!"function_call".equalsIgnoreCase(type)) {
                continue;
            }
            if (CodeAgentToolTypeEnum.WRITE.getToolName().equals(toolName)) {
                WriteTool writeTool = new WriteTool();
                writeTool.replaceCodeLine(item, requestDottingInfo, project, diffView);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    writeTool.preview(item, toolParams, project, requestDottingInfo);
                }
            } else if (CodeAgentToolTypeEnum.EDIT.getToolName().equals(toolName)) {
                EditTool editTool = new EditTool();
                editTool.replaceCodeLine(item, project, requestDottingInfo, diffView);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    editTool.preview(item, toolParams, project, requestDottingInfo);
                }
            }
        }
    }

    /**
     * Static accessors over the same sub-agent fields that saveSubAgentCache, clearSubAgentCache
     * and markSubAgentAsCompleted change, so writes through them affect every project.
     */
    public static Boolean getSudAgentFlag() {
        return sudAgentFlag;
    }

    public static void setSudAgentFlag(Boolean sudAgentFlag) {
        CodeAgentService.sudAgentFlag = sudAgentFlag;
    }

    public static JSONObject getSudAgentArguments() {
        return sudAgentArguments;
    }

    public static void setSudAgentArguments(JSONObject sudAgentArguments) {
        CodeAgentService.sudAgentArguments = sudAgentArguments;
    }

    public static String getSudAgentCallId() {
        return sudAgentCallId;
    }

    public static void setSudAgentCallId(String sudAgentCallId) {
        CodeAgentService.sudAgentCallId = sudAgentCallId;
    }

    public static Boolean getSudAgentCompleted() {
        return sudAgentCompleted;
    }

    public static void setSudAgentCompleted(Boolean sudAgentCompleted) {
        CodeAgentService.sudAgentCompleted = sudAgentCompleted;
    }

    /**
     * Returns the shared knowledge-base tool; it is configured only after
     * initKnowledgeRepoSearchTool has run.
     */
    public KnowledgeRepoSearchTool getTool() {
        return tool;
    }

    /**
     * Holds the disk text recorded by the latest replace_in_file edit, or "" before any such edit.
     */
    public String getOriginFileText() {
        return originFileText;
    }

    public void setOriginFileText(String originFileText) {
        this.originFileText = originFileText;
    }

    /**
     * The diff view created by the latest initBeforeOutput call, or null before the first call.
     */
    public DiffView getDiffView() {
        return diffView;
    }

    public void setDiffView(DiffView diffView) {
        this.diffView = diffView;
    }


}
