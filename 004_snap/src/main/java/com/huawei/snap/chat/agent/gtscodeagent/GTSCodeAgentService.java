/*
 * Serves requests from the chat view for the story-to-code agent. Each handler parses a JSON
 * message value and queries a recommendation service, the IDE file index or the local file system.
 * It replies through ChatMessageManager with a JSON message holding a ChatMessagePostType type and
 * a value. Handlers that call remote services or merge code run on a pooled thread, and the others
 * run on the caller's thread. The one piece of shared state is the persisted selected requirement
 * source: updateStoryToCodeConfig writes it, and the requirement list and source handlers read it.
 * buildAgentParameters and addExtraParams build the task parameters and dotting scene mapping for
 * agent requests.
 */
package com.huawei.snap.chat.agent.gtscodeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.Page;
import com.huawei.snap.chat.model.ReqSearchRequest;
import com.huawei.snap.chat.model.ReqSearchResponse;
import com.huawei.snap.chat.model.RuleSearchRequest;
import com.huawei.snap.chat.model.RuleSearchResponse;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.service.MergerCodeService;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.UserConfig;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields, so everything a request needs lives in locals of the handling method
 * or in persisted state components.
 */
public class GTSCodeAgentService {
    private static final Logger log = LoggerFactory.getLogger(GTSCodeAgentService.class);

    /**
     * Returned by getGpt and used as the prefix of the scene-mapping card types, for example
     * "Story2Code(GTS)-codebase".
     */
    private static final String REQ_AGENT_NAME = "Story2Code(GTS)";

    /**
     * 获取实例
     *
     * @return GTSCodeAgentService
     */
    public static GTSCodeAgentService getInstance() {
        // Resolved through the application's service container rather than constructed, so all
        // callers share one instance.
        return ApplicationManager.getApplication().getService(GTSCodeAgentService.class);
    }

    /**
     * 展示需求列表
     */
    public void getDisplayReqs(@NotNull Project project, String messageValue) {
        // The remote query and the reply both happen on a pooled thread, so the caller returns
        // immediately.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Starts empty so that a parse or query failure still leads to a reply, whose value is
            // then the empty object "{}".
            Optional<ReqSearchResponse> displayReqList = Optional.empty();
            try {
                ReqSearchRequest request = JSONObject.parseObject(messageValue, ReqSearchRequest.class);
                JSONObject param = new JSONObject();
                // The query is scoped to the logged-in user's id, plus paging and an optional
                // requirement number taken from the incoming request.
                param.put("ownerId", LoginService.getInstance().getId());
                param.put("pageNum", request.getPageNum());
                param.put("pageSize", request.getPageSize());
                param.put("reqId", request.getRequirementNo());
                StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
                // Reads the source stored by updateStoryToCodeConfig, so changing the source
                // changes which requirements are listed.
                param.put("type", state.selectedReqSource);
                displayReqList = MateCodeRecommendService.getDisplayReqsList(param);
            } catch (Exception e) {
                log.error("getDisplayRules exception ", e);
            }
            JSONObject result = new JSONObject();
            if (displayReqList.isPresent()) {
                Page page = displayReqList.get().getPage();
                // Substitutes a default Page so a response without paging info does not cause a
                // null dereference.
                if (page == null) {
                    page = new Page();
                }
                // The total is derived from page count times page size; for example, 3 pages of
                // size 10 report 30 even if the last page holds fewer items.
                result.put("total", page.getPageSum() * page.getPageSize());
                result.put("pageNum", page.getPageNo());
                result.put("pageSize", page.getPageSize());
                result.put("list", displayReqList.get().getRequirements());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_DISPLAY_REQUIREMENTS.getType());
            jsonObject.put("value", result.toJSONString());
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);

        });
    }

    /**
     * 获取编码规范
     */
    public void getDisplayRules(@NotNull Project project, String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Optional<RuleSearchResponse> displayRuleList = Optional.empty();
            try {
                RuleSearchRequest request = JSONObject.parseObject(messageValue, RuleSearchRequest.class);
                // Rules are keyed by the project's first git remote. With no remotes no query is
                // made, and the reply value is "".
                List<String> remotes = GitUtils.getRemotes(project);
                if (CollectionUtils.isNotEmpty(remotes)) {
                    request.setGitUrl(remotes.get(0));
                    displayRuleList = MateCodeRecommendService.getDisplayRuleList(request);
                }
            } catch (Exception e) {
                log.error("getDisplayRules exception ", e);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.CONTEXT_RETURN_DISPLAY_RULES.getType());
            // Sends an empty string rather than JSON when no rule list was obtained.
            jsonObject.put("value", displayRuleList.map(JSON::toJSONString).orElse(""));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 查询功能点列表
     *
     * @param project project对象
     * @param messageValue 消息对象
     */
    public void getDisplayFunctionPoints(@NotNull Project project, String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // There is no try/catch here, so a parse error or a service exception ends the pooled
            // task without sending any reply.
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String requirementNo = jsonObject.getString("requirementNo");
            List<Object> functionPoints = MateCodeRecommendService.queryFunctionPoints(requirementNo);
            // The whole list is returned as one page, so total is just its size; for example, 5
            // points give total 5.
            Map<String, Object> page = Map.of("list", functionPoints, "total", functionPoints.size());
            Map<String, String> msg = Map.of("type", ChatMessagePostType.RETURN_DISPLAY_FUNCTION_POINTS.getType(), "value", JSON.toJSONString(page));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * 查询提示词
     *
     * @param project project对象
     * @param messageValue 含功能点唯一id的消息
     */
    public void getFunctionPointPrompt(@NotNull Project project, String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String functionPointId = jsonObject.getString("id");
            String prompt = MateCodeRecommendService.queryFunctionPointPrompt(functionPointId);
            // Map.of rejects null values, so if the service yields a null prompt a
            // NullPointerException is thrown and no reply is sent.
            Map<String, String> msg = Map.of("type", ChatMessagePostType.RETURN_FUNCTION_POINT_PROMPT.getType(), "value", prompt);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * 获取需求来源
     *
     * @param project project对象
     */
    public void getRequirementSources(@NotNull Project project) {
        // Runs on the caller's thread, unlike the list handlers, so the source query blocks the
        // caller.
        StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
        List<String> reqSources = MateCodeRecommendService.queryReqSource();
        // defaultString turns a never-set source into "", because Map.of would throw on a null
        // value.
        String selectedReqSource = StringUtils.defaultString(state.selectedReqSource);
        Map<String, Object> config = Map.of("selectedSource", selectedReqSource, "list", reqSources);
        Map<String, Object> msg = Map.of("type", ChatMessagePostType.RETURN_REQUIREMENT_SOURCE.getType(), "value", config);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    /**
     * 目前只支持需求来源配置
     *
     * @param messageValue 配置信息
     */
    public void updateStoryToCodeConfig(String messageValue) {
        StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
        // Stores the raw message value as the source without validation; getDisplayReqs later
        // sends it as "type", and getRequirementSources echoes it as selectedSource.
        state.selectedReqSource = messageValue;
    }

    /**
     * 执行合并
     *
     * @param project project对象
     * @param messageValue 执行合并所需的参数
     */
    public void mergingCode(@NotNull Project project, String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // The raw message is handed to the merge service, and the work runs on a pooled
            // thread.
            MergerCodeService.mergingCode(project, messageValue);
        });
    }

    /**
     * 导航到方法
     *
     * @param project project对象
     * @param messageValue 含文件路径、方法名和参数类型的消息
     */
    public void navigateToMethod(@NotNull Project project, String messageValue) {
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String path = jsonObject.getString("path");
        String methodName = jsonObject.getString("methodName");
        // Parameter types arrive semicolon-separated, for example "String;int" becomes
        // ["String","int"]; a null or empty value yields no types, so matching falls back to the
        // first overload.
        String[] paramTypes = StringUtils.split(jsonObject.getString("paramTypes"), ";");
        // Resolved against the project base, for example base "/work/app" and path "src/A.java"
        // give "/work/app/src/A.java". The refreshing lookup lets files written just before this
        // call be found.
        String filePath = project.getBasePath() + File.separator + path;
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
        if (StringUtils.isBlank(methodName)) {
            // With no method name, the last part of the relative path is handed on as the name to
            // look up in the filename index when it is not found under the base path.
            openFirstFile(project, virtualFile, new File(path).getName());
            return;
        }
        if (virtualFile == null) {
            return;
        }
        // PSI access is wrapped in a read action because this method may be called from a thread
        // that holds no read lock.
        PsiFile file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
        // When no class is resolved from the file, navigation stops without any notice.
        PsiClass psiClassByPsiFile = FileUtils.getPsiClassByPsiFile(file);
        if (psiClassByPsiFile == null) {
            return;
        }
        if (StringUtils.isBlank(methodName)) {
            FileUtils.navigateToPsiElement(psiClassByPsiFile);
        }
        PsiMethod[] methods = ReadAction.compute(() -> psiClassByPsiFile.findMethodsByName(methodName, false));
        PsiMethod targetMethod = null;
        // 优先按参数类型匹配，否则取第一个同名方法
        if (ArrayUtils.isNotEmpty(paramTypes)) {
            targetMethod = FileUtils.findMethodByParamTypes(methods, paramTypes);
        }
        // Falls back to the first same-named method only when at least one exists; otherwise
        // targetMethod stays null.
        if (methods.length != 0) {
            targetMethod = ObjectUtils.defaultIfNull(targetMethod, methods[0]);
        }
        // When no method of that name exists, navigation lands on the class itself; for example, a
        // missing "run" opens the class declaration.
        FileUtils.navigateToPsiElement(ObjectUtils.defaultIfNull(targetMethod, psiClassByPsiFile));
    }

    /**
     * 打开第一个文件
     *
     * @param project project对象
     * @param virtualFile 按路径找到的文件，可为空
     * @param filename 文件名
     */
    private void openFirstFile(@NotNull Project project, VirtualFile virtualFile, String filename) {
        // The filename index is searched only when the path lookup failed. Among several project
        // files with that name, the first one the index returns is opened.
        if (virtualFile == null) {
            Collection<VirtualFile> virtualFiles = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(filename, GlobalSearchScope.projectScope(project)));
            if (virtualFiles.isEmpty()) {
                // Tells the user which file name could not be found, and nothing is opened.
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("file.not.found", filename), null);
                return;
            }
            virtualFile = IterableUtils.first(virtualFiles);
        }
        // A separate final copy is needed because virtualFile may have been reassigned above, and
        // the lambda can only capture effectively final variables.
        VirtualFile finalVirtualFile = virtualFile;
        // Opening an editor must happen on the UI thread, so the open is queued there rather than
        // run directly.
        ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(finalVirtualFile, true));
    }

    /**
     * 获取文件路径
     *
     * @param project 打开的项目
     * @param message filename数组字符串
     */
    public void getFilePaths(@NotNull Project project, String message) {
        // Without a base path no relative paths can be computed, and no reply at all is sent.
        if (project.getBasePath() == null) {
            return;
        }
        JSONObject data = JSONObject.parseObject(message);

        // A message without a "filenames" array fails here with a NullPointerException before any
        // reply.
        List<String> filenames = data.getJSONArray("filenames").toJavaList(String.class);
        List<Object> result = new ArrayList<>(filenames.size());
        filenames.forEach(item -> {
            Collection<VirtualFile> virtualFiles = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(item, GlobalSearchScope.projectScope(project)));
            // Only names matching exactly one project file are reported. Zero or ambiguous matches
            // are dropped, so the result can be shorter than the input; for example, "A.java"
            // present twice is omitted.
            if (org.apache.commons.collections4.CollectionUtils.size(virtualFiles) != 1) {
                return;
            }
            VirtualFile file = IterableUtils.first(virtualFiles);
            // Uses '/' separators, for example base "/work/app" and file "/work/app/src/A.java"
            // give "src/A.java".
            String relativePath = FileUtil.getRelativePath(project.getBasePath(), file.getPath(), '/');
            result.add(Map.of("filename", item, "relativePath", relativePath));
        });
        Map<String, Object> msg = Map.of("type", ChatMessagePostType.RETURN_FILE_RELATIVE_PATH.getType(), "value", result);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    /**
     * 根据相对路径查询文件
     *
     * @param project 打开的项目
     * @param message 相对路径数组字符串
     */
    public void queryFilesByRelativePath(@NotNull Project project, String message) {
        try {
            // An empty message is logged and gets no reply.
            if (StringUtils.isEmpty(message)) {
                log.error("indices is null or empty.");
                return;
            }
            List<JSONObject> resultLists = new ArrayList<>();
            JSONObject data = JSONObject.parseObject(message);
            JSONArray pathList = data.getJSONArray("filePaths");
            if (null != pathList) {
                for (Object path : pathList) {
                    // Non-string entries in the array are skipped without adding a result entry.
                    if (path instanceof String filePath) {
                        JSONObject jsonObject = new JSONObject();
                        String filePathStr = project.getBasePath() + File.separator + filePath;
                        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePathStr);
                        // Each entry reports whether the path exists under the project base.
                        // file_path holds the project-relative path, or "" when the file was not
                        // found.
                        jsonObject.put("in_workspace", virtualFile != null);
                        jsonObject.put("file_path", virtualFile != null ? com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(virtualFile, project) : "");
                        resultLists.add(jsonObject);
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_FILES_BY_RELATIVE_PATH.getType());
            jsonObject.put("value", JSONObject.toJSONString(resultLists));
            ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
        } catch (Exception e) {
            log.error("queryFilesContentByRelativePath error", e);
        }
    }

    /**
     * 获取远端仓库地址
     *
     * @param project 打开的项目
     */
    public void queryGitInfo(@NotNull Project project) {
        Map<String, Object> gitInfo = AgentUtil.getGitInfo(project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_GIT_INFO.getType());
        // The git info map is sent as a nested object rather than as a JSON string, unlike most
        // other replies here.
        jsonObject.put("value", gitInfo);
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * 构建请求参数
     *
     * @param project project
     * @param valueMap 前端传递的message
     * @return Map
     */
    public Map<String, Object> buildAgentParameters(@NotNull Project project, @NotNull Map<String, Object> valueMap) {
        // 智能体id
        String agentId = (String) valueMap.get("agentId");
        // Built fresh for every call. The base keys below are set for every agent id, including a
        // null id.
        Map<String, Object> taskParameters = new HashMap<>();
        // Combines user id and project name, for example id 42 and project "demo" give "42_demo".
        taskParameters.put("projectId", String.valueOf(LoginService.getInstance().getId()) + "_" + project.getName());
        taskParameters.put("projectTreeType", "");
        taskParameters.put("systemConstraints", "");
        taskParameters.put("git_remotes", AgentUtil.getGitInfo(project));
        taskParameters.put("project_name", project.getName());

        // Story2code 专有请求参数
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            // The task map is passed to UserConfig.getConfig, followed by the MCP servers and
            // their tools, for the GTS agent only.
            UserConfig.getConfig(project, taskParameters);
            taskParameters.put("mcp_servers", new ServerManagementUtil().getServerWithTools(project));
            // The nested taskParameters value must be a JSONObject or absent; any other type
            // throws a ClassCastException.
            JSONObject taskParams = (JSONObject) valueMap.get("taskParameters");
            if (taskParams != null && taskParams.containsKey("tool_result")) {
                taskParameters.put("tool_result", taskParams.getJSONArray("tool_result"));
            }
        }

        // 对话场景
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        if (valueMap.containsKey("previousResponseId")) {
            taskParameters.put("previous_response_id", valueMap.get("previousResponseId"));
        }
        if (valueMap.containsKey("tool_results")) {
            taskParameters.put("tool_results", valueMap.get("tool_results"));
        }
        // 通用请求参数
        JSONObject parameters = (JSONObject) valueMap.get("taskParameters");
        if (parameters != null && parameters.containsKey("methodChainPrompt")) {
            taskParameters.put("methodChainPrompt", parameters.get("methodChainPrompt"));
        }

        // Story2code 请求参数
        if (parameters != null && AgentUtil.isGTSCodeAgent(agentId) && parameters.containsKey("artifaceLines")) {
            taskParameters.put("artifaceLines", parameters.get("artifaceLines"));
        }
        // DT-Agent 专有请求参数
        if ("DT-Agent".equals(agentId)) {
            DTAgentService.setDTAgentTaskParameters(taskParameters, valueMap, project);
            if (VersionUtil.enableChatPreferredLanguage()) {
                taskParameters.put("preferred_language", I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
            }
        }

        return taskParameters;
    }

    /**
     *  获取请求参数名称
     *
     * @return 参数名称
     */
    public String getGpt() {
        return REQ_AGENT_NAME;
    }

    /**
     * 固定键值对映射
     *
     * @param extraParams 额外的参数
     * @param requestDottingInfo 请求dotting信息对象
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        // Only cardtype and quaternary depend on the request; every other scene-mapping value is
        // fixed.
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();
        // A card type of "chat" maps to "Story2Code(GTS)-codebase", and any other type such as "x"
        // maps to "Story2Code(GTS)-x".
        sceneMapping.put("cardtype", "chat".equals(requestDottingInfo.getCardType()) ? REQ_AGENT_NAME + "-codebase" : REQ_AGENT_NAME + "-" + requestDottingInfo.getCardType());
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "需求代码生成");
        sceneMapping.put("tertiary", REQ_AGENT_NAME);
        // Applies the same suffix rule to the builder's gpt name instead of the agent name.
        sceneMapping.put("quaternary", "chat".equals(requestDottingInfo.getCardType()) ? requestDottingInfo.getGpt() + "-codebase" : requestDottingInfo.getGpt() + "-" + requestDottingInfo.getCardType());
        sceneMapping.put("source", "示例公司/示例事业群/示例服务部/示例研发管理部/示例使能部");
        extraParams.put("sceneMapping", sceneMapping);
    }
}
