/*
 * Routes chat-agent work for one project to the matching per-agent service, choosing the branch by
 * testing the agent id with AgentUtil predicates, and handles some shared tasks itself: opening
 * files for the webview, dispatching named tools, and storing auto-approval settings. A chat turn
 * normally flows through addAgentParam (webview message into valueMap), getTaskParameters (agent
 * payload), the request shapers (headers, body, dotting info, extra params), then
 * initBeforeOutput, parseOutputText for streamed output, and postProcess and
 * handleResponseDoneInfo at the end. The instance keeps the latest model output list and one
 * DiffView, and those calls share them, so the diff view should be rebuilt by initBeforeOutput
 * before output parsing passes it to the file tools. Auto-approval settings are kept per agent id
 * as JSON strings in a persistent map and echoed back to the webview after each read or change.
 */
package com.huawei.snap.chat.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.corecodeagent.CoreCodeAgentService;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.agent.dtagent.compile.generator.AskPlanGeneration;
import com.huawei.snap.chat.agent.dtagent.compile.tool.AttemptCompletionTool;
import com.huawei.snap.chat.agent.dtagent.compile.tool.ExtractFailedUtFileTool;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ActionInfo;
import com.huawei.snap.chat.model.AutoApprovalSettings;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.tool.AskAcceptSchemeTool;
import com.huawei.snap.chat.tool.AskFollowupQuestion;
import com.huawei.snap.chat.tool.CodebaseSearchTool;
import com.huawei.snap.chat.tool.ExecuteCommandTool;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.OpenFunctionTool;
import com.huawei.snap.chat.tool.PlanModeResponse;
import com.huawei.snap.chat.tool.QueryFileFromCodebase;
import com.huawei.snap.chat.tool.ReadFileTool;
import com.huawei.snap.chat.tool.ReplaceInFileTool;
import com.huawei.snap.chat.tool.SearchFilesTool;
import com.huawei.snap.chat.tool.ShowPlanTool;
import com.huawei.snap.chat.tool.SwitchModeTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.UpdateTodoListTool;
import com.huawei.snap.chat.tool.UseMcpTool;
import com.huawei.snap.chat.tool.WriteToFileTool;
import com.huawei.snap.chat.tool.check.AgentToolContext;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.AgentAutoApprovePersistentState;
import com.huawei.snap.chat.util.AgentDiffUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.codebase.service.AgentCodebaseService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a project service; the output and diffView fields are shared only among callers
 * that reach this object through getInstance.
 */
public class AgentService {
    private static final Logger log = LoggerFactory.getLogger(AgentService.class);

    /**
     * Needed by every AgentUtil.isAskAgent check, which, unlike the other agent predicates, takes
     * the project as well as the id.
     */
    Project project;

    /**
     * Set in defaultParseOutputText to the list object taken from the stream response;
     * truncateUnclosedToolCalls removes entries from this same list, so executeAgentTool later
     * sees the shortened list.
     */
    private List<ModelOutPut> output;

    /**
     * Replaced on each initDiffView call for a known agent, after the previous instance is
     * disposed; null until the first such call.
     */
    private DiffView diffView;

    public AgentService(Project project) {
        this.project = project;
    }

    /**
     * Returns the project's registered instance, so state set in one call is visible to later
     * calls made through this method.
     */
    public static AgentService getInstance(@NotNull Project project) {
        return project.getService(AgentService.class);
    }

    /**
     * 将token设置header
     * @param headers
     */
    public void addChatRequestHeaders(String agentId, Map<String, String> headers) {
        // Only these five agent kinds get the user token header; for any other id the map is left
        // untouched, and an existing header with the same key is overwritten.
        if (AgentUtil.isDTAgent(agentId) || AgentUtil.isGTSCodeAgent(agentId)
                || AgentUtil.isCodeAgent(agentId) || AgentUtil.isCoreCodeAgent(agentId)
                || AgentUtil.isAskAgent(project, agentId)
        ) {
            headers.put("x-user-token", LoginService.getInstance().getToken());
        }
    }

    /**
     * 设置埋点信息
     * @param agentId
     * @param taskParameters
     * @param requestDottingInfo
     */
    public void addRequestDottingInfo(String agentId, Map<String, Object> taskParameters, RequestDottingInfoBuilder requestDottingInfo) {
        // Only code and ask agents record a mode in the dotting info.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            // The entry is serialized and parsed again so that either a map or a bean becomes
            // EnvironmentDetails; the null check covers a missing entry.
            EnvironmentDetails environmentDetails = JSON.parseObject(JSON.toJSONString(taskParameters.get("environmentDetails")), EnvironmentDetails.class);
            if (environmentDetails != null) {
                requestDottingInfo.setMode(environmentDetails.getCurrentMode());
            }
        }
    }

    /**
     * 添加额外参数
     * @param extraParams
     * @param requestDottingInfo
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        // Copied before the agent id check, so the diff result is still added when the agent id is
        // blank.
        if (StringUtils.isNotBlank(requestDottingInfo.getReplaceToolDiffResult())) {
            extraParams.put("replaceToolDiffResult", requestDottingInfo.getReplaceToolDiffResult());
        }
        String agentId = requestDottingInfo.getAgentId();
        // Without an agent id none of the agent-specific parameters below can be chosen.
        if (StringUtils.isBlank(agentId)) {
            return;
        }
        // First matching predicate wins, so the order of this chain decides which service fills
        // the parameters; the ask agent receives only the params object.
        if (AgentUtil.isDTAgent(agentId)) {
            DTAgentService.getInstance(project).addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isGTSCodeAgent(agentId)) {
            GTSCodeAgentService.getInstance().addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isCoreCodeAgent(agentId)) {
            CoreCodeAgentService.getInstance().addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).addExtraParams(extraParams);
        }
    }

    /**
     * 设置请求body
     * @param requestBody
     * @param text
     */
    public void setRequestBody(QuestionBodyData requestBody, String text, String agentId) {
        // The ask and code branches are exclusive, but the DT check below is separate, so a DT
        // request passes through it whatever happened here.
        if (AgentUtil.isAskAgent(project,agentId)) {
            requestBody.setQuestion(text);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).setRequestBody(requestBody, text);
        }
        // Applies only when the host reports the exact version name "IntelliJ IDEA"; other host
        // names leave client and model id unset.
        if (AgentUtil.isDTAgent(agentId)
                && "IntelliJ IDEA".equals(ApplicationInfo.getInstance().getVersionName())) {
            requestBody.setClient("IntelliJ IDEA");
            // The stored value is a JSON array of agent-to-model entries, e.g.
            // [{"agentId":"DT-Agent","modelId":"m1"},{"agentId":"X","modelId":"m2"}] sets model id
            // "m1"; an entry whose modelId is not a string, such as a number parsed by Gson, is
            // skipped, and with several matches findAny may return any of them.
            String lastSelectModelId = PropertiesComponent.getInstance().getValue("lastSelectModelId");
            if (StringUtils.isNotBlank(lastSelectModelId)) {
                List<Map<String, Object>>  selectedAgentModels = Constant.GSON.fromJson(lastSelectModelId, List.class);
                selectedAgentModels.stream()
                        .filter(agent -> "DT-Agent".equals(agent.get("agentId")))
                        .map(agent -> agent.get("modelId"))
                        .filter(id -> id instanceof String)
                        .findAny().ifPresent(id -> requestBody.setModelId(String.valueOf(id)));
            }
        }
    }

    /**
     * 将前端参数设置到valueMap中
     * @param jsonObjectMessage
     * @param valueMap
     */
    public void addAgentParam(@NotNull JSONObject jsonObjectMessage, Map<String, Object> valueMap) {
        // valueMap must already contain agentId, since toString is called on it directly.
        String agentId = valueMap.get("agentId").toString();
        String currentMode = jsonObjectMessage.getString("currentMode");
        // A missing or blank mode falls back to "code"; the value is stored lowercased, so "Plan"
        // becomes "plan".
        if (StringUtils.isBlank(currentMode)) {
            currentMode = "code";
        }
        valueMap.put("planActMode", currentMode.toLowerCase(Locale.ROOT));
        // Checked with containsKey, so the key is copied even when its value is null or empty.
        if (jsonObjectMessage.containsKey("todoListCache")) {
            valueMap.put("todoListCache", jsonObjectMessage.getString("todoListCache"));
        }

        String previousResponseId = jsonObjectMessage.getString("previousResponseId");
        if (StringUtils.isNotBlank(previousResponseId)) {
            valueMap.put("previousResponseId", previousResponseId);
        }
        String revisedAnswer = jsonObjectMessage.getString("revisedAnswer");
        // For the DT agent the revised answer is wrapped in plan tags: "fix X" becomes
        // "<plan>\nfix X\n</plan>"; other agents get the raw text.
        if (StringUtils.isNotBlank(revisedAnswer) && AgentUtil.isDTAgent(agentId)) {
            valueMap.put("revisedAnswer", "<plan>\n" + revisedAnswer + "\n</plan>");
        } else if (StringUtils.isNotBlank(revisedAnswer)) {
            valueMap.put("revisedAnswer", revisedAnswer);
        }

        // These three checks are independent ifs, so any agent-specific step whose predicate
        // matches runs, after the common keys above are set.
        if (AgentUtil.isDTAgent(agentId)) {
            DTAgentService.setDTAgentValueMap(valueMap, jsonObjectMessage, project);
        }
        if (AgentUtil.isDefaultAgent(agentId)) {
            AskAgentService.getInstance(project).updateAgentMode(jsonObjectMessage);
        }
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).setCodeAgentValueMap(jsonObjectMessage, project, valueMap);
        }
        // Runs last so tool results are added after every agent-specific value.
        addToolResult(valueMap, jsonObjectMessage);
    }

    /**
     * 获取agent任务参数
     * @return
     */
    public Map<String, Object> getTaskParameters(@NotNull Map<String, Object> valueMap, JSONObject jsonObjectFromWebview, String agentId) {
        // Returns null for an agent id none of the branches recognises, so callers have to handle
        // a missing parameter map.
        if (AgentUtil.isDTAgent(agentId)) {
            return DTAgentService.getInstance(project).buildAgentParameters(valueMap);
        } else if (AgentUtil.isGTSCodeAgent(agentId)) {
            return GTSCodeAgentService.getInstance().buildAgentParameters(project, valueMap);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            return CodeAgentService.getInstance(project).buildAgentModeParameters(project, valueMap, jsonObjectFromWebview);
        } else if (AgentUtil.isAskAgent(project, agentId)) {
            return AskAgentService.getInstance(project).buildAgentModeParameters(valueMap);
        } else if (AgentUtil.isCoreCodeAgent(agentId)) {
            return CoreCodeAgentService.getInstance().buildCloudCoreAgentParameters(project, valueMap, jsonObjectFromWebview);
        }
        return null;
    }

    /**
     * agent回复之前的预处理
     * @param agentId
     * @param chatInStreamParameters
     */
    public void initBeforeOutput(String agentId, ChatInStreamParameters chatInStreamParameters) {
        // The code agent does its own setup; every other id, known or not, has the DT fix text
        // reset to empty and goes through initDiffView, which only rebuilds the view for the known
        // agent kinds.
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).initBeforeOutput(agentId, chatInStreamParameters);
        } else {
            DTAgentService.getInstance(project).setFix("");
            initDiffView(agentId, chatInStreamParameters);
        }
    }

    /**
     * 整理tool和大模型返回内容
     * @param chatStreamResponse
     * @param agentId
     */
    public void parseOutput(String agentId, ChatStreamResponse chatStreamResponse, String outputText) {
        // Agents other than code and ask get no output parsing here.
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).parseCodeAgentOutPut(chatStreamResponse, outputText);
        } else if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).parseCodeAgentOutPut(chatStreamResponse, outputText);
        }
    }

    /**
     * 解析output_text字段
     * @param lastestChatMessage
     * @param agentId
     * @param isStatus
     * @param chatInStreamParameters
     * @param requestBody
     * @param chatStreamResponse
     * @return
     */
    public boolean parseOutputText(ChatMessage lastestChatMessage, String agentId, boolean isStatus, ChatInStreamParameters chatInStreamParameters, QuestionBodyData requestBody, ChatStreamResponse chatStreamResponse) {
        // The code agent has its own handling; all other agents use the shared path below.
        if (AgentUtil.isCodeAgent(agentId)) {
            return CodeAgentService.getInstance(project).parseOutputText(lastestChatMessage, isStatus, chatInStreamParameters, chatStreamResponse);
        }
        return defaultParseOutputText(lastestChatMessage, agentId, isStatus, chatInStreamParameters, requestBody, chatStreamResponse);
    }

    /**
     * Adjusts which buttons the latest message hides, stores the streamed output, and for GTS
     * hides the answer button once an attempt-completion call appears. Returns true only when the
     * DT service says the turn continues, in which case truncation and tool execution are skipped;
     * otherwise it trims a partial tool tag, runs the file-edit tools, and returns false.
     */
    private boolean defaultParseOutputText(ChatMessage lastestChatMessage, String agentId, boolean isStatus, ChatInStreamParameters chatInStreamParameters, QuestionBodyData requestBody, ChatStreamResponse chatStreamResponse) {
        if (AgentUtil.isDTAgent(agentId) || AgentUtil.isGTSCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            lastestChatMessage.setHideOpts(true);
            // Share and copy are hidden only for the ask agent; DT and GTS messages get them
            // explicitly set to visible.
            lastestChatMessage.setHideShare(AgentUtil.isAskAgent(project, agentId));
            lastestChatMessage.setHideCopy(AgentUtil.isAskAgent(project, agentId));
        }
        if (AgentUtil.isCoreCodeAgent(agentId)) {
            lastestChatMessage.setHideOpts(true);
            lastestChatMessage.setHideAnswerBtn(true);
        }
        List<ModelOutPut> output = chatStreamResponse.getOutput();
        setOutput(output);
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            // True if any output entry is named as the attempt-completion tool, e.g. a read-file
            // call followed by attempt_completion hides the answer button.
            boolean readyEnd = output.stream().map(ModelOutPut::getName)
                    .anyMatch(it -> ToolsType.ATTEMPT_COMPLETION.getToolName().equals(it));
            lastestChatMessage.setHideAnswerBtn(readyEnd);
        }
        // The DT check runs only for DT ids; when it reports continuation, the response is left
        // for that service and nothing is executed here.
        if (AgentUtil.isDTAgent(agentId) && DTAgentService.isDTAgentContinue(project, lastestChatMessage, isStatus, chatInStreamParameters, requestBody, chatStreamResponse, diffView)) {
            return true;
        }
        // Truncation has to come before tool execution so a half-streamed tool tag is dropped from
        // the list that executeAgentTool stores and runs.
        truncateUnclosedToolCalls(agentId);
        executeAgentTool(output, agentId, chatInStreamParameters, lastestChatMessage, diffView);
        return false;
    }

    /**
     * done消息处理
     * @param agentId
     * @param messageValue
     */
    public void done(String agentId, String messageValue) {
        // Only the DT agent reacts to the done message.
        if (AgentUtil.isDTAgent(agentId)) {
            DTAgentService.getInstance(project).done(agentId, messageValue);
        }
    }

    /**
     * 收到done消息时发送一条消息
     * @param menuTask
     * @param chatMessage
     * @return
     */
    public boolean sendDoneMessage(@NotNull String menuTask, ChatMessageManager chatMessage, ChatInStreamParameters chatInStreamParameters, boolean isStatus) {
        String currentAgentId = chatMessage.getCurrentAgentId();
        // Returns true only when the current agent is DT and the DT utility treats this as its
        // done message; the DT utility is not consulted for other agents.
        if (AgentUtil.isDTAgent(currentAgentId) && DTAgentUtil.isDTAgentDoneMsg(project, menuTask, chatMessage, chatInStreamParameters, isStatus)) {
            return true;
        }
        return false;
    }

    /**
     * done的时候，根据完整的模型输出做处理
     * @param jsonMessage
     * @param requestId
     * @param menuTask
     * @param agentId
     */
    public boolean handleResponseDoneInfo(JSONObject jsonMessage, String requestId, String menuTask, String agentId) {
        // Returns true in two cases: a "dt-generate" task whose full model output contains an
        // attempt_completion tag while not in enhanced fix mode and not on workflow version V2,
        // after the workflow done handler has run; or any GTS, code or ask agent, regardless of
        // the output. Everything else returns false.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        String origin = jsonMessage.getString("originModelOutput");
        if ("dt-generate".equals(menuTask)) {
            // For "dt-generate" the originModelOutput field has to be present, since contains is
            // called on it directly.
            if (origin.contains("<attempt_completion>") && !workFlowContext.isEnhancedFixMode() && workFlowContext.getWorkFlowVersion() != WorkFlowVersion.V2) {
                log.info("dt response done");
                Workflow.responseDoneFunction(project);
                return true;
            }
        }
        if (AgentUtil.isGTSCodeAgent(agentId) || AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            return true;
        }
        return false;
    }

    /**
     * 更新选择的GPT信息
     */
    public void updateSelectedGPT() {
        // Clears the first-use flag before starting the codebase service, so later calls to
        // updateUserSelect no longer replace the selection.
        StoryToCodePersistentState.getInstance().getState().isFirstUse = false;
        AgentCodebaseService.getInstance(project).start(ChatMessageManager.getInstance(project).getCurrentAgentId());
    }

    /**
     * 发送上一次的GPT信息
     */
    public void sendLastGPTInfo() {
        // Same start as updateSelectedGPT but leaves the first-use flag as it is.
        AgentCodebaseService.getInstance(project).start(ChatMessageManager.getInstance(project).getCurrentAgentId());
    }

    /**
     * 如果是第一次使用gts,将gpts信息初始化为gts
     * @param lastGPTInfoValue
     * @return
     */
    public String updateUserSelect(String lastGPTInfoValue) {
        // Only on first use and when the user department contains a fixed department name: the GPT
        // list is refreshed and the first GTS agent is returned as JSON, or an empty string if
        // there is none; in every other case the given value is returned unchanged.
        boolean isFirstUse = StoryToCodePersistentState.getInstance().getState().isFirstUse;
        if (isFirstUse && LoginService.getInstance().getUserDepart().contains("全球技术服务部（GTS）")) {
            PromptGPTsUtil.refreshGPTs(project, false, false);
            lastGPTInfoValue = PromptGPTsUtil.getGPTsFromLocal().stream().filter(it -> AgentUtil.isGTSCodeAgent(it.getAgentId()))
                    .findFirst().map(JSON::toJSONString).orElse("");
            log.info("Init gts user select agent for project {}", project.getName());
        }
        return lastGPTInfoValue;
    }

    /**
     * 添加文件目录上下文
     * @param filesInCurrentDirectory
     * @param basePath
     */
    public void addFolderContext(JSONObject filesInCurrentDirectory, VirtualFile basePath, String agentId) {
        // Only code and ask agents receive the directory file map and the new-client marker.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            filesInCurrentDirectory.put("files_map", FileUtils.getFilesInCurrentDirectory(basePath));
            filesInCurrentDirectory.put("isNewClient", Boolean.TRUE);
        }
    }

    /**
     * 消息结尾处理
     * @param chatInStreamParameters
     * @param callBack
     */
    public void postProcess(ChatInStreamParameters chatInStreamParameters, Consumer<ChatInStreamParameters> callBack) {
        // The callback is called exactly once on every path, including when there is no message or
        // no output.
        if (chatInStreamParameters.lastestChatMessage == null || chatInStreamParameters.lastestChatMessage.getOutput() == null) {
            callBack.accept(chatInStreamParameters);
            return;
        }
        List<ModelOutPut> output = chatInStreamParameters.lastestChatMessage.getOutput();
        String agentId = chatInStreamParameters.lastestChatMessage.getAgentId();
        // The function_call test here binds only to the write-to-file name, but executeTool skips
        // any entry whose type is not function_call, so only tool calls are acted on.
        if ((AgentUtil.isGTSCodeAgent(agentId) || AgentUtil.isCoreCodeAgent(agentId)) && CollectionUtils.isNotEmpty(output)) {
            List<ModelOutPut> collect = output.stream().filter(it -> ("function_call".equalsIgnoreCase(it.getType()) &&
                    ToolsType.WRITE_TO_FILE.getToolName().equalsIgnoreCase(it.getName())) ||
                    ToolsType.UPDATE_RESULT.getToolName().equalsIgnoreCase(it.getName()) ||
                    ToolsType.REPLACE_IN_FILE.getToolName().equalsIgnoreCase(it.getName()))
                    .collect(Collectors.toList());
            // Diff preview is always shown here, using the diff view from the latest initDiffView
            // call.
            executeTool(collect, true, diffView, chatInStreamParameters.requestDottingInfo);
        }
        callBack.accept(chatInStreamParameters);
    }

    /**
     * 导航到文档
     * @param messageValue
     */
    public void navigateToFile(String messageValue) {
        // An empty message sends nothing back to the webview.
        if (org.apache.commons.lang.StringUtils.isEmpty(messageValue)) return;
        JSONObject result = new JSONObject();
        result.put("type", ChatMessageGetType.RETURN_NAVIGATE_TO_FILE.getType());
        JSONObject value = JSONObject.parseObject(messageValue);
        String path = value.getString("path");
        int startLine = (int) value.getOrDefault("startLine", 1);
        result.put("path", path);
        // A path that contains the base path is used as is, otherwise it is treated as relative:
        // base "/p" and "src/A.java" give "/p/src/A.java".
        String filePath = path.contains(project.getBasePath()) ? path : project.getBasePath() + File.separator + path;
        // The editor work runs later on the UI thread, and the reply to the webview is sent from
        // there, not from the caller.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Paths that normalise to a location outside the project yield no file, so the reply
            // reports false.
            VirtualFile file = isWithinProject(filePath)
                    ? LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath) : null;
            // A startLine below 1 is treated like a missing file and also replies false.
            if (file != null && file.exists() && startLine >= 1) {
                // The descriptor line is zero-based, so startLine 10 opens line index 9.
                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, file, startLine - 1, 0);
                Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
                if (editor != null) {
                    CaretModel caretModel = editor.getCaretModel();
                    caretModel.moveToLogicalPosition(editor.offsetToLogicalPosition(descriptor.getOffset()));
                }
                // 打开文件成功，将文件内容返回给前端
                Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
                if (document != null) {
                    result.put("value", true);
                    result.put("message", document.getText());
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(result), false, false);
                    return;
                }
            }
            // Reached when the file is missing, outside the project, the line is invalid or no
            // document exists; the reply carries the path and value false.
            result.put("value", false);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(result), false, false);
        });
    }

    /**
     * Both paths are made absolute and normalised before comparison, so "/p/../etc/x" becomes
     * "/etc/x" and is rejected for base "/p"; Path.startsWith compares whole name elements, so
     * "/p2/x" is not under "/p". A string that cannot form a path counts as outside.
     */
    private boolean isWithinProject(String filePath) {
        try {
            Path base = Paths.get(project.getBasePath()).toAbsolutePath().normalize();
            return Paths.get(filePath).toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * agent回复时diff初始化
     * @param agentId
     * @param chatInStreamParameters
     */
    private void initDiffView(String agentId, ChatInStreamParameters chatInStreamParameters) {
        if (AgentUtil.isDTAgent(agentId)
                || AgentUtil.isGTSCodeAgent(agentId)
                || AgentUtil.isCodeAgent(agentId)
                || AgentUtil.isAskAgent(project, agentId)
                || AgentUtil.isCoreCodeAgent(agentId)
        ) {
            if (diffView != null) {
                // The old view is disposed before being replaced so each turn works with one live
                // view.
                diffView.dispose();
            }
            diffView = new DiffView(project, "", "");
            // addExtraParams later reads this agent id to choose which service adds its
            // parameters.
            chatInStreamParameters.requestDottingInfo.setAgentId(agentId);
        }
    }

    /**
     * 获取自动执行配置
     * @param messageValue
     */
    public void getAutoApproval(String messageValue) {
        // Here the message value is the agent id itself.
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }
        ConcurrentHashMap<String, String> stateValues = Objects.requireNonNull(AgentAutoApprovePersistentState.getInstance().getState()).getStateValue();
        // An agent seen for the first time gets default settings stored, persisted and sent back;
        // a known agent has its stored JSON converted to AutoApprovalSettings and serialised
        // again, so the reply follows the bean's shape.
        if (!stateValues.containsKey(messageValue)) {
            // 初始化默认值
            AutoApprovalSettings autoApprovalSettings = AutoApprovalSettings.getDefaultAutoApprovalSettings();
            String defaultAutoApprovalString = JSONObject.toJSONString(autoApprovalSettings);
            stateValues.put(messageValue, defaultAutoApprovalString);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
            chatMessage.setMessage(defaultAutoApprovalString);
            AgentAutoApprovePersistentState.getInstance().setStateValue(stateValues);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } else {
            String stateValue = stateValues.get(messageValue);
            JSONObject jsonObject = JSONObject.parseObject(stateValue);
            AutoApprovalSettings agentModeSettings = JSONObject.toJavaObject(jsonObject, AutoApprovalSettings.class);
            String agentModeSettingsString = JSONObject.toJSONString(agentModeSettings);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
            chatMessage.setMessage(agentModeSettingsString);
            chatMessage.setAgentId(messageValue);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * 更新自动执行配置，根据messageValue来操作
     * @param messageValue
     */
    public void updateAutoApproval(String messageValue) {
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }
        // The message is JSON with agentId, type and value, e.g.
        // {"agentId":"a","type":"maxRequests","value":"20"} sets maxRequests to 20.
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String agentId = jsonObject.getString("agentId");
        ConcurrentHashMap<String, String> stateValues = Objects.requireNonNull(AgentAutoApprovePersistentState.getInstance().getState()).getStateValue();
        // Defaults are inserted into the in-memory map here and persisted only at the end,
        // together with the change.
        if (!stateValues.containsKey(agentId)) {
            // 初始化默认值
            AutoApprovalSettings autoApprovalSettings = AutoApprovalSettings.getDefaultAutoApprovalSettings();
            String defaultAutoApprovalString = JSONObject.toJSONString(autoApprovalSettings);
            stateValues.put(agentId, defaultAutoApprovalString);
        }
        String stateValue = stateValues.get(agentId);
        JSONObject autoApprovalObject = JSONObject.parseObject(stateValue);
        AutoApprovalSettings autoApprovalSettings = JSONObject.toJavaObject(autoApprovalObject, AutoApprovalSettings.class);
        String type = jsonObject.getString("type");
        String value = jsonObject.getString("value");
        try {
            // The type string is matched against field names; for "enabled" the value goes through
            // Boolean.parseBoolean, so anything other than "true" in any letter case gives false.
            Field enableField = autoApprovalSettings.getClass().getDeclaredField("enabled");
            if (enableField.getName().equals(type)) {
                autoApprovalSettings.setEnabled(Boolean.parseBoolean(value));
            }
            Field maxRequestsField = autoApprovalSettings.getClass().getDeclaredField("maxRequests");
            if (maxRequestsField.getName().equals(type)) {
                autoApprovalSettings.setMaxRequests(Integer.parseInt(value));
            }
            // Every field of the actions object whose name equals the type is set to the parsed
            // boolean, e.g. type "readFiles" with value "true"; setAccessible lets the reflective
            // write reach fields that are not public.
            Class<? extends ActionInfo> aClass = autoApprovalSettings.getActions().getClass();
            Field[] fields = aClass.getDeclaredFields();
            for (Field field:fields) {
                field.setAccessible(true);
                if (field.getName().equals(type)) {
                    field.set(autoApprovalSettings.getActions(), Boolean.parseBoolean(value));
                }
            }
            ActionInfo actions = autoApprovalSettings.getActions();
            // With both reading and editing actions off, auto-approval is switched off: setting
            // "editFiles" to "false" while "readFiles" is already false also sets enabled to
            // false.
            if (!actions.isReadFiles() && !actions.isEditFiles()) {
                autoApprovalSettings.setEnabled(false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            log.error("updateAutoApproval error, ", e);
        }
        // The settings are persisted and then echoed to the webview with the agent id, so the UI
        // shows the stored result.
        String updateAutoApproval = JSONObject.toJSONString(autoApprovalSettings);
        stateValues.put(agentId, updateAutoApproval);
        AgentAutoApprovePersistentState.getInstance().setStateValue(stateValues);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
        chatMessage.setMessage(JSONObject.toJSONString(autoApprovalSettings));
        chatMessage.setAgentId(agentId);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 执行工具
     * @param messageValue
     */
    public void executeTool(String messageValue, String agentId) {
        // The code agent runs tools through its own service; every other agent id goes to
        // defaultExecuteTool.
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).executeToolInSdk(messageValue);
        } else {
            getInstance(project).defaultExecuteTool(messageValue);
        }
    }

    /**
     * Runs one tool named by the message; the message must contain a requestBody object holding
     * the agentId. A name that matches no branch does nothing.
     */
    public void defaultExecuteTool(String messageValue) {
        log.info("enter executeTool {}", messageValue);
        JSONObject jsonMessage = JSONObject.parseObject(messageValue);
        String name = jsonMessage.getString("name");
        JSONObject requestBody = jsonMessage.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // The ask agent's mode is forced to "ask" before the tool check reads the message.
        if (AgentUtil.isAskAgent(project,agentId)) {
            jsonMessage.put("currentMode", "ask");
        }
        // Ask and code agents need AgentToolContext to accept the call; when it refuses, no tool
        // runs. Other agents skip this check.
        if ((AgentUtil.isAskAgent(project,agentId)
                || AgentUtil.isCodeAgent(agentId))
                && !new AgentToolContext().executeHandle(jsonMessage, project)) {
            return;
        }
        // The flag is set before the tool runs and only after the check above has passed.
        if (AgentUtil.isAskAgent(project, agentId)) {
            // the ask agent sends the tool results as approved only after a tool has run
            AskAgentService.getInstance(project).setToolFlag(true);
        }
        if (StringUtils.equalsIgnoreCase(name, ToolsType.WRITE_TO_FILE.getToolName())) {
            WriteToFileTool.getInstance(project).execute(jsonMessage, project);
            // After a write-to-file, the DT task end process is recorded as first-gen-merged,
            // whatever the agent.
            DTAgentPersistentState.getInstance(project).setTaskEndProcess(DTEndStatus.FIRST_GEN_MERGED.getName());
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.READ_FILE.getToolName())) {
            new ReadFileTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.ASK_FOLLOWUP_QUESTION.getToolName())) {
            new AskFollowupQuestion(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.PLAN_GENERATION.getToolName())) {
            // Plan generation is run only for the DT agent; for other agents this name does
            // nothing.
            if (AgentUtil.isDTAgent(agentId)) {
                DTAgentService.dtAgentInit(jsonMessage, project);
                new AskPlanGeneration(project).execute(jsonMessage, project);
            }
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.REPLACE_IN_FILE.getToolName())) {
            ReplaceInFileTool.getInstance(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.LIST_FILES.getToolName())) {
            ListsFileTool.getInstance(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.EXECUTE_COMMAND.getToolName())) {
            ExecuteCommandTool.getInstance(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.SHOW_PLAN.getToolName())) {
            new ShowPlanTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.SEARCH_FILES.getToolName())) {
            new SearchFilesTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.PLAN_MODE_RESPOND.getToolName())) {
            new PlanModeResponse(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.CODEBASE_SEARCH.getToolName())) {
            new CodebaseSearchTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.USE_MCP_TOOL.getToolName())) {
            // MCP calls run on a pooled thread so the caller does not wait; every other tool runs
            // on the calling thread.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                new UseMcpTool(project).execute(jsonMessage, project);
            });
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.SWITCH_MODE.getToolName())) {
            new SwitchModeTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.UPDATE_TODO_LIST.getToolName())) {
            new UpdateTodoListTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.ASK_ACCEPT_SCHEME.getToolName())) {
            new AskAcceptSchemeTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.QUERY_FILE_FROM_CODEBASE.getToolName())) {
            new QueryFileFromCodebase().execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.OPEN_FUNCTION.getToolName())) {
            new OpenFunctionTool(project).execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.ATTEMPT_COMPLETION.getToolName())) {
            new AttemptCompletionTool().execute(jsonMessage, project);
        } else if (StringUtils.equalsIgnoreCase(name, ToolsType.EXTRACT_FAILED_UT_FILE.getToolName()) && AgentUtil.isDTAgent(agentId)) {
            DTAgentService.dtAgentInit(jsonMessage, project);
            new ExtractFailedUtFileTool(project).execute(jsonMessage, project);
        }
    }

    /**
     * agent代理工具执行
     * @param output
     * @param agentId
     * @param chatInStreamParameters
     * @param lastestChatMessage
     * @param diffView
     */
    private void executeAgentTool(List<ModelOutPut> output, String agentId, ChatInStreamParameters chatInStreamParameters, ChatMessage lastestChatMessage, DiffView diffView) {
        // With null or empty output the message keeps its previous output and type.
        if (CollectionUtils.isNotEmpty(output)) {
            lastestChatMessage.setOutput(output);
            lastestChatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            // Whether previews appear is decided per agent and message by AgentDiffUtil.
            executeTool(output, AgentDiffUtil.isShowDiff(agentId, chatInStreamParameters, lastestChatMessage), diffView, chatInStreamParameters.requestDottingInfo);
        }
    }

    /**
     * 执行工具
     * @param output 工具流数据
     * @param showDiff 是否展示和更新diff
     * @param diffView 差异比较信息
     * @param requestDottingInfo 埋点信息
     */
    public void executeTool(List<ModelOutPut> output, Boolean showDiff, DiffView diffView, RequestDottingInfoBuilder requestDottingInfo) {
        String codeLine = "0";
        // Only function_call entries are handled, and names are compared exactly. Write-to-file
        // and update-result share the write handler; replaceCodeLine always runs, while preview
        // runs only when showDiff is true, each time with a new parameter object carrying the diff
        // view.
        for (ModelOutPut modelOutPut : output) {
            String type = modelOutPut.getType();
            String tool = modelOutPut.getName();
            if (!"function_call".equalsIgnoreCase(type)) {
                continue;
            }
            if (ToolsType.WRITE_TO_FILE.getToolName().equals(tool)
                || ToolsType.UPDATE_RESULT.getToolName().equals(tool)) {
                WriteToFileTool.getInstance(project).replaceCodeLine(modelOutPut, requestDottingInfo, project, diffView);
                if (showDiff) {
                    JSONObject parameters = new JSONObject();
                    parameters.put("diffView", diffView);
                    WriteToFileTool.getInstance(project).preview(modelOutPut, parameters, project, requestDottingInfo);
                }
            } else if (ToolsType.REPLACE_IN_FILE.getToolName().equals(tool)) {
                ReplaceInFileTool.getInstance(project).replaceCodeLine(modelOutPut, project, requestDottingInfo, diffView);
                if (showDiff) {
                    JSONObject parameters = new JSONObject();
                    parameters.put("diffView", diffView);
                    ReplaceInFileTool.getInstance(project).preview(modelOutPut, parameters, project, requestDottingInfo);
                }
            }
        }
    }

    /**
     * 截断未闭合的tool call，抹除最后不完整的工具调用信息
     * @param agentId
     */
    private void truncateUnclosedToolCalls(String agentId) {
        // Reads the list stored by setOutput, which is the same list defaultParseOutputText passes
        // on, so a removal here changes what gets executed.
        List<ModelOutPut> output = AgentService.getInstance(project).getOutput();
        if ((AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) && CollectionUtils.isNotEmpty(output)) {
            // Only the final entry is inspected, and only when it is plain output text.
            ModelOutPut modelOutPut = output.get(output.size() - 1);
            if ("output_text".equalsIgnoreCase(modelOutPut.getType())) {
                for (Object pluginTool : ToolsType.getPluginTools()) {
                    if (pluginTool instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) pluginTool;
                        String toolName = "<" + jsonObject.getString("tool_name") + ">";
                        // Removes the entry when its text is a prefix of an opening tool tag: text
                        // "<read_f" with tool "read_file" matches "<read_file>"; text "Done."
                        // matches none; empty text is a prefix of every tag and is removed too.
                        if (toolName.startsWith(modelOutPut.getText())) {
                            log.info("unclosed tag for {} detected, truncation performed", toolName);
                            // At most one entry is removed, since the method returns after the
                            // first match.
                            output.remove(output.size() - 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加工具结果到valueMap中
     * @param valueMap
     * @param jsonObjectMessage
     */
    private void addToolResult(Map<String, Object> valueMap, JSONObject jsonObjectMessage) {
        JSONArray jsonArray = jsonObjectMessage.getJSONArray("tool_results");
        String agentId = (String) valueMap.get("agentId");
        // Ask and code agents always get their tool results from CodeAgentService, whatever the
        // message contains; other agents get the message's array only when it is non-empty.
        if (AgentUtil.isAskAgent(project, agentId) || AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).addToolResult(project, valueMap);
        } else if (jsonArray != null && !jsonArray.isEmpty()) {
            valueMap.put("tool_results", jsonArray);
        }
    }

    /**
     * 获取设置rules规则长度
     * @param agentId
     * @return
     */
    public Long getAlwaysRulesLength(String agentId) {
        // Only the default agent has an always-rules length; every other id returns 0.
        if (AgentUtil.isDefaultAgent(agentId)) {
           return AskAgentService.getInstance(project).getAlwaysRulesLength();
        }
        return 0L;
    }

    /**
     * Returns the list from the latest defaultParseOutputText call, or null before the first one.
     */
    public List<ModelOutPut> getOutput() {
        return output;
    }

    public void setOutput(List<ModelOutPut> output) {
        this.output = output;
    }

    /**
     * May be null until initDiffView has run for a known agent.
     */
    public DiffView getDiffView() {
        return diffView;
    }
}
