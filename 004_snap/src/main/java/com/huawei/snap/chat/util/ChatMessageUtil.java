/*
 * Static helpers that turn messages from the chat webview into request parameters and context
 * lists, and send replies back to the chat panels. getValueMap flattens an incoming message into a
 * map, filling defaults. getParameters builds the task parameters for each menu task from that
 * map, while setGlobalContextList and getContexts turn the webview's context entries into backend
 * context objects. validateContextLength measures the pending question against a character or
 * token budget and reports the result asynchronously. The remaining methods read and write
 * persistent state for release notes, agents and personal prompts, then post the result through
 * ChatMessageManager or the inline chat panel.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.context.ProblemsContextUtil;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ExpertRules;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.PromptCenterCases;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.SelectedTextMessage;
import com.huawei.snap.chat.model.TokenCalculationEnum;
import com.huawei.snap.chat.model.ValidateSuccessMessage;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.settings.ReleaseNotesPersistentState;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.KeyPhaseTimeType;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.text.VersionComparatorUtil;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;
import com.knuddels.jtokkit.api.IntArrayList;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共方法类
 *
 */
public class ChatMessageUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageUtil.class);
    /**
     * One cl100k_base tokenizer is built once at class load and shared by every get*Context method
     * and by getAlwaysRulesLength. The add*Context methods instead return plain character counts,
     * so the two kinds of length must not be mixed when comparing against a budget.
     */
    private static final Encoding ENCODING =
            Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
    /**
     * 消息参数及其缺省值
     */
    private static final Map<String, String> INIT_VALUE_MAP = new ImmutableMap.Builder<String, String>()
            .put("menuTask", "chat")
            .put("language", "")
            .put("message", "")
            .put("debug_log", "")
            .put("test_FilePath", "")
            .put("workspace_context", "{}")
            .put("agentId", "")
            .put("lastTaskParameters", "")
            .put("value", "{}")
            .put("file_path", "")
            .put("folder_tree", "")
            .put("extension_id", "")
            .put("extension_version", "")
            .put("pre_params", "")
            .put("post_params", "")
            .put("modelId", "")
            .build();


    /**
     * 获取参数信息
     *
     * @param jsonObjectMessage JSON对象消息
     * @return 参数Map
     */
    public static Map<String, Object> getValueMap(@NotNull Project project,
                                                  @NotNull JSONObject jsonObjectMessage) {
        // Keys copied directly here keep JSON null when absent, so "prompt" or "masterBody" may be
        // null. getBooleanValue turns a missing flag into false.
        Map<String, Object> valueMap = new HashMap<>();
        JSONObject jsonObject = jsonObjectMessage.getJSONObject("taskParameters");
        valueMap.put("taskParameters", jsonObject);
        JSONObject masterBody = jsonObjectMessage.getJSONObject("masterBody");
        valueMap.put("masterBody", masterBody);
        String existingTestCase = jsonObjectMessage.getString("existing_test_case");
        valueMap.put("existing_test_case", existingTestCase);
        boolean isDeveloperMode = jsonObjectMessage.getBooleanValue("is_developer_mode");
        valueMap.put("is_developer_mode", isDeveloperMode);
        String extensionPrompt = jsonObjectMessage.getString("prompt");
        valueMap.put("prompt", extensionPrompt);

        // Each default key is stored as a string. A key that is missing or explicitly null gets
        // its default, so a message without "menuTask" yields "chat" and one without "value"
        // yields "{}". A present empty string is kept as is.
        INIT_VALUE_MAP.forEach((key, defaultValue) ->
                valueMap.put(key, getValueFromJson(jsonObjectMessage, key, defaultValue)));
        valueMap.put("is_confidential", jsonObjectMessage.getBooleanValue("is_confidential"));

        // inline chat parameters
        valueMap.put("inline", getValueFromJson(jsonObjectMessage, "inline", "false"));
        // "inline" is stored as the string "false" by default, not as a Boolean, so readers must
        // compare strings.
        valueMap.put("above_text", getValueFromJson(jsonObjectMessage, "above_text", ""));
        valueMap.put("below_text", getValueFromJson(jsonObjectMessage, "below_text", ""));
        valueMap.put("taskSource", jsonObjectMessage.getString("taskSource"));

        valueMap.put("diffViewPreview", getValueFromJson(jsonObjectMessage, "diffViewPreview", ""));
        valueMap.put("changePromptVector", getValueFromJson(jsonObjectMessage, "changePromptVector", ""));
        valueMap.put("fileName", getValueFromJson(jsonObjectMessage, "fileName", ""));
        valueMap.put("className", getValueFromJson(jsonObjectMessage, "className", ""));
        valueMap.put("parametersDefinition", getValueFromJson(jsonObjectMessage, "parametersDefinition", ""));
        // parentMessageId is the only key here whose default is null rather than "", so it stays
        // absent in effect when the webview sends none.
        valueMap.put("parentMessageId", getValueFromJson(jsonObjectMessage, "parentMessageId", null));
        // AgentService receives the message and the finished map after every default above is set,
        // so agent-specific entries are added last.
        AgentService.getInstance(project).addAgentParam(jsonObjectMessage, valueMap);

        return valueMap;
    }

    /**
     * isFromMessages支持历史消息上下文特殊处理
     *
     * @param project
     * @param jsonObjectMessage
     * @param taskParameters
     * @return
     */
    public static boolean setGlobalContextList(@NotNull Project project,
                                               JSONObject jsonObjectMessage,
                                               @NotNull Map<String, Object> taskParameters) {
        // The method acts only when taskParameters has no usable "contexts". Otherwise it leaves
        // the map untouched and reports whether contexts are already present. It returns true only
        // when a non-empty contexts array ends up stored.
        if (jsonObjectMessage != null && (!taskParameters.containsKey("contexts")
                || taskParameters.get("contexts") == null)) {
            JSONObject moduleInfo = jsonObjectMessage.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            // 必须要考虑codebase 问题 ，codebase 可能会单独开
            boolean isCodeBaseSearch = (Boolean) taskParameters.getOrDefault(
                    "codebase_search", false);
            // The codebase switch in taskParameters wins. moduleInfo is consulted only when that
            // switch is false or absent. Both values must be Booleans for the casts to hold.
            if (!isCodeBaseSearch) {
                isCodeBaseSearch = (Boolean) moduleInfo.getOrDefault("codebase_search", false);
            }
            // An empty context list with codebase search off means there is nothing to build. With
            // codebase search on, an empty array is started so the codebase entry alone can
            // produce a context.
            if (ObjectUtils.isEmpty(globalContextList)) {
                if (!isCodeBaseSearch) {
                    return false;
                }
                globalContextList = new JSONArray();
            }
            // 当codebase 开启时 构建codebase 上下文
            if (isCodeBaseSearch) {
                // The synthetic codebase entry is marked as not coming from history. getContexts
                // later turns it into a CodeBaseService search result.
                JSONObject codeBaseSearch = new JSONObject();
                codeBaseSearch.put("type", "codebase");
                codeBaseSearch.put("isFromMessages", false);
                globalContextList.add(codeBaseSearch);
            }
            String agentId = jsonObjectMessage.getString("agentId");
            // isFromGlobal is true, so each entry's own isFromMessages flag is carried into the
            // output. Only the array half of the returned pair is used; the length is dropped.
            JSONArray contexts = getContexts(project, globalContextList, true, agentId).getSecond();
            if (contexts.isEmpty()) {
                return false;
            }
            taskParameters.put("contexts", contexts);
            return true;
        }
        // This branch covers a null message as well as a map that already held contexts.
        return taskParameters.containsKey("contexts") && taskParameters.get("contexts") != null;
    }

    /**
     * 获取masterBody
     *
     * @param valueMap          参数Map
     * @return Map
     */
    public static Map<String, Object> getMasterBodies(@NotNull Map<String, Object> valueMap, Project project) {
        // Every call also stores the extension id, version and pre- and post-params on the
        // project's ChatMessageManager, even when masterBody is missing. Missing keys become empty
        // strings.
        ChatMessageManager.getInstance(project).setExtensionId(
                valueMap.getOrDefault("extension_id", "").toString());
        ChatMessageManager.getInstance(project).setExtensionVersion(
                valueMap.getOrDefault("extension_version", "").toString());
        ChatMessageManager.getInstance(project).setPreParams(
                valueMap.getOrDefault("pre_params", "").toString());
        ChatMessageManager.getInstance(project).setPostParams(
                valueMap.getOrDefault("post_params", "").toString());
        // A masterBody that is not a JSONObject, including null, yields Collections.emptyMap(),
        // which is immutable. Callers must not try to add entries to the result.
        Object obj = valueMap.get("masterBody");
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            try {
                return jsonObject.getInnerMap();
            } catch (Exception e) {
                log.error("getMasterBodies error", e);
            }
        }
        return Collections.emptyMap();
    }

    
    /**
     * set extension params from masterBody
     *
     * @param body
     * @param valueMap
     * @return void
     */
    public static void setExtensionParams(QuestionBodyData body, @NotNull Map<String, Object> valueMap, Project project) {
        // Going through getMasterBodies means this call also refreshes the extension fields on
        // ChatMessageManager before the body is filled.
        Map<String, Object> masterBody = getMasterBodies(valueMap, project);
        body.setMasterBody(masterBody);
        // The cast relies on "is_developer_mode" holding a Boolean, which getValueMap always
        // stores.
        body.setDeveloperMode((Boolean) valueMap.get("is_developer_mode"));
        body.setPrompt((String) valueMap.get("prompt"));
    }
    
    /**
     * Get the required parameters based on menuTask
     *
     * @param valueMap           JSON对象消息
     * @param code               选中的代码
     * @param project            项目对象
     * @param inline  是否为内联操作
     * @param jsonObjectFromWebview
     * @return param
     */
    public static Map<String, Object> getParameters(@NotNull Map<String, Object> valueMap, @NotNull String code,
                                                    @NotNull Project project, boolean inline,
                                                    JSONObject jsonObjectFromWebview) {
        // Agents get the first chance to build parameters. A non-null map from AgentService is
        // returned untouched, so none of the steps below run for it, not even expert rules or the
        // IDE info.
        String agentId = (String) valueMap.get("agentId");
        Map<String, Object> parameters = AgentService.getInstance(project).getTaskParameters(valueMap, jsonObjectFromWebview, agentId);
        if (parameters != null) {
            return parameters;
        }
        // After the early return, parameters is always null at this point, so a fresh map is
        // created.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        String menuTask = (String) valueMap.get("menuTask");
        // From here on, the fields are shared by every menu task that reaches this method: IDE
        // name, language, project-level prompt, interpreter switch, task source and contexts.
        parameters.put("ide", PluginInfoUtils.getIdeInfo().getFirst());
        parameters.put("language", valueMap.get("language"));
        parameters.put("projectLevelPrompt", getProjectLevelPrompt(project));
        // preferred_language is only sent when the feature flag is on. Its value comes from the
        // persisted chat language switch.
        if (VersionUtil.enableChatPreferredLanguage()) {
            parameters.put("preferred_language",
                    I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
        }
        parameters.put("enable_code_interpreter", CodeElfPersistentState.getInstance().codeInterpreterSwitch);
        parameters.put("taskSource", valueMap.get("taskSource"));
        // contexts is copied from valueMap and is null when nothing put it there.
        parameters.put("contexts", valueMap.get("contexts"));

        // The expert_rules array is written into parameters, not into valueMap.
        expertiese(project, parameters);

        // 内联操作
        if (MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask)) {
            // Only inline chat carries a mode, taken from the current question type of
            // InlineChatService.
            parameters.put("mode", InlineChatService.getInstance(project).getQuestionType());
        }
        // 根据任务类型选择parameters
        JSONObject taskParameters = (JSONObject) valueMap.get("taskParameters");
        // Parameters sent by the webview are merged over everything above, replacing same-named
        // keys. For every menu task except workspace the method returns here, so the task branches
        // and bulidXTSinfo are skipped.
        if (taskParameters != null) {
            parameters.putAll(taskParameters);
            if (!MenuTaskEnum.WORKSPACE.getType().equals(menuTask)) {
                return parameters;
            }
        }
        // Explain and code-comment share a branch. Inline calls send the selected code plus the
        // text above and below it. Panel calls instead wrap workspace_context in a context object
        // with an empty app_context.
        if (MenuTaskEnum.EXPLAIN.getType().equals(menuTask) || MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask)) {
            if (inline) {
                parameters.put("debug_code", code);
                parameters.put("version", "v1");
                parameters.put("trigger_mode", "editorChat");
                parameters.put("above_text", valueMap.get("above_text"));
                parameters.put("below_text", valueMap.get("below_text"));
            } else {
                Map<String, Object> context = new HashMap<>();
                context.put("workspace_context", valueMap.get("workspace_context"));
                context.put("app_context", "");
                parameters.put("context", context);
            }
        } else if (MenuTaskEnum.DEBUG.getType().equals(menuTask)) {
            if (inline) {
                parameters.put("version", "v1");
                parameters.put("trigger_mode", "editorChat");
                parameters.put("above_text", valueMap.get("above_text"));
                parameters.put("below_text", valueMap.get("below_text"));
            } else {
                String debugLog = (String) valueMap.get("debug_log");
                parameters.put("debug_log", debugLog);
            }
        } else if (WorkspaceChatUtil.isWorkspaceChat(
                menuTask, String.valueOf(valueMap.get("agentId")))) {
            // A missing or empty lastTaskParameters parses to null, which selects round one below.
            JSONObject lastTaskParameters = JSON.parseObject(
                    valueMap.getOrDefault("lastTaskParameters", "").toString());
            WorkspaceChatUtil.WorkspaceContext context;
            // When the previous task carried a round, this is the follow-up round. It runs a code
            // search that returns both the workspace context and the retrieved snippets. Otherwise
            // round one sends only keyword parameters.
            if (lastTaskParameters != null && lastTaskParameters.get("round") != null) {
                // workspace of messages round two
                Pair<WorkspaceChatUtil.WorkspaceContext, List<WorkspaceChatUtil.RetrievedCodeSnippet>> result =
                        WorkspaceChatUtil.createWorkspaceSearchTaskParameters(project, valueMap, code);
                context = result.first;
                parameters.put("round", WorkspaceChatUtil.ChatRound.ROUND_TWO.getValue());
                parameters.put("workspace_context", context);
                parameters.put("retrieved_code_snippets", result.second);
            } else {
                // workspace of messages round one
                context = WorkspaceChatUtil.createWorkspaceKeywordTaskParameters(project, valueMap);
                parameters.put("round", WorkspaceChatUtil.ChatRound.ROUND_ONE.getValue());
                parameters.put("workspace_context", context);
            }
            // The confidential flag is sticky: once set it stays true. Otherwise the repository
            // check on the editor file decides. The result is written back into valueMap, not into
            // parameters.
            boolean isKIA = (boolean) valueMap.getOrDefault("is_confidential", false);
            valueMap.put("is_confidential", isKIA || kiaRepoCheck(project, context.getEditorFilePath()));
        } else if (MenuTaskEnum.PROJECT_CODE_GENERATE.getType().equals(menuTask)) {
            // Project code generation forwards folder_tree and file_path unchanged from valueMap.
            String[] params = {"folder_tree", "file_path"};
            putParamsByKey(valueMap, parameters, params);
        }
        // The extra file, class and prompt-vector fields are added on every path that gets this
        // far, including workspace after its taskParameters merge.
        bulidXTSinfo(parameters, valueMap);
        return parameters;
    }

    /**
     * 专家规则信息组装
     * @param project
     * @param valueMap
     */
    public static void expertiese(@NotNull Project project, Map<String, Object> valueMap) {
        // Only rules whose trigger type is "Always" (any case) are collected. The result is
        // written under expert_rules even when empty, so callers always find an array.
        JSONArray expertArray = new JSONArray();

        // 已添加的规则id，用于去重
        Set<String> cloudRuleIds = new HashSet<>();

        // 获取左侧所有规则
        List<FormInfo> formInfos = RuleSetting.getRuleInfos(project, true);
        if (formInfos != null) {
            for (FormInfo formInfo : formInfos) {
                // 排除非always模式的规则
                if (!"Always".equalsIgnoreCase(formInfo.getTriggerType())) {
                    continue;
                }
                String name = formInfo.getName();
                // Deduplication only applies to non-blank ids. A second rule with an id already
                // added is skipped, while rules with blank ids are all kept.
                if (StringUtils.isNotBlank(formInfo.getId()) && cloudRuleIds.contains(formInfo.getId())) {
                    continue;
                }
                ExpertRules alwaysProjectRules = new ExpertRules();
                alwaysProjectRules.setLevel("project");
                String content = formInfo.getContent();
                // Project rules are read from disk by plain concatenation of the base path and the
                // rule's file path, with no separator inserted. Other sources use the content held
                // in FormInfo.
                if ("PROJECT".equalsIgnoreCase(formInfo.getSource())) {
                    File file = new File(project.getBasePath() + formInfo.getFilePath());
                    content = FileUtils.readFileContent(file);
                }
                alwaysProjectRules.setName(name);
                alwaysProjectRules.setContent(content);
                // Because only Always rules pass the filter, matchMode is always "always" here.
                alwaysProjectRules.setMatchMode(formInfo.getTriggerType().toLowerCase(Locale.ROOT));
                alwaysProjectRules.setId(formInfo.getId());
                alwaysProjectRules.setSource(formInfo.getSource());
                expertArray.add(alwaysProjectRules);
                cloudRuleIds.add(formInfo.getId());
            }
        }
        valueMap.put("expert_rules", expertArray);
    }

    /**
     * Get the expert rules from context list
     *
     * @param jsonObject
     * @return JsonArray
     */
    private static JSONArray getExpertList(JSONObject jsonObject) {
        // Collects the parsed "value" of every globalContextList entry typed "expert rules". Any
        // failure, such as a missing list, a non-object entry or bad JSON, is logged, and the
        // entries parsed before the failure are returned.
        JSONArray expertArray = new JSONArray();
        try {
            JSONObject moduleInfoObj = jsonObject.getJSONObject("moduleInfo");
            if (Objects.isNull(moduleInfoObj)) {
                return expertArray;
            }
            JSONArray globalContextArray = moduleInfoObj.getJSONArray("globalContextList");
            for (Object expertObj: globalContextArray) {
                JSONObject experts = (JSONObject) expertObj;
                if (Objects.equals(experts.getString("type"), "expert rules")) {
                    String value = experts.getString("value");
                    expertArray.add(JSONObject.parseObject(value));
                }
            }
            return expertArray;
        } catch (Exception e) {
            log.error("Get knowledge from webview error: {}", e.getMessage());
            return expertArray;
        }
    }




    /**
     * 获取代码助手的上下文信息
     *
     * @param taskParameters
     * @param valueMap
     */
    private static void bulidXTSinfo(@NotNull Map<String, Object> taskParameters, @NotNull Map<String, Object> valueMap) {
        // Each of the four fields is copied only if its key exists. getValueMap always stores
        // them, defaulting to "", so maps built there always pass them on.
        if (valueMap.containsKey("changePromptVector")) {
            taskParameters.put("changePromptVector", valueMap.get("changePromptVector"));
        }

        if (valueMap.containsKey("fileName")) {
            taskParameters.put("fileName", valueMap.get("fileName"));
        }

        if (valueMap.containsKey("className")) {
            taskParameters.put("className", valueMap.get("className"));
        }

        if (valueMap.containsKey("parametersDefinition")) {
            taskParameters.put("parametersDefinition", valueMap.get("parametersDefinition"));
        }
    }

    /**
     * 获取当前分支及远程仓库地址
     *
     * @param project
     * @return
     */
    public static Map<String, Object> getGitInfo(Project project) {
        // Returns an immutable map with "branch" and "remotes". remotes is never empty: when
        // unknown it holds a single empty string, which lets readers take the first element
        // without checking.
        List<String> remotes = new ArrayList<>();
        String branchName = "";
        try {
            String basePath = project.getBasePath();
            // Without a project directory there is no repository to query, so the placeholder
            // answer is returned at once.
            if (StringUtils.isBlank(basePath)) {
                remotes.add("");
                return Map.of("branch", "", "remotes", remotes);
            }
            VirtualFile basePathDir = LocalFileSystem.getInstance().findFileByPath(basePath);
            if (basePathDir == null) {
                remotes.add("");
                return Map.of("branch", "", "remotes", remotes);
            }
            branchName = GitUtils.getBranchName(basePathDir, project);
            remotes = GitUtils.getRemoteBranchUrl(project, branchName);
        } catch (Exception ex) {
            log.error("get git info error", ex);
        }
        if (CollectionUtils.isEmpty(remotes)) {
            remotes = new ArrayList<>();
            remotes.add("");
        }
        return Map.of("branch", branchName, "remotes", remotes);
    }

    /**
     * Picks at most three files changed under version control, newest first, and returns their
     * name, project-relative path and content. For example, five changed files yield the three
     * with the highest modification stamps.
     */
    private static List<JSONObject> getChangeFiles(Project project) {
        List<VirtualFile> affectedFiles = ChangeListManager.getInstance(project).getAffectedFiles();
        if (!affectedFiles.isEmpty()) {
            // Comparing time2 against time1 sorts in descending order of modification stamp.
            affectedFiles.sort((file1, file2) -> {
                long time1 = file1.getModificationStamp();
                long time2 = file2.getModificationStamp();
                return Long.compare(time2, time1);
            });
        }
        // subList returns a view over the sorted list. Lists of three or fewer files are used
        // whole.
        List<VirtualFile> filesForReview = affectedFiles.size() > 3 ?  affectedFiles.subList(0, 3) : affectedFiles;
        List<JSONObject> fileinfoList = new ArrayList<>();
        for (VirtualFile file : filesForReview) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileName", file.getName());
            // The path is made relative to the project base, using '/' as the separator.
            jsonObject.put("filePath", FileUtil.getRelativePath(project.getBasePath(), file.getPath(), '/'));
            jsonObject.put("fileContent", FileUtils.getFileContent(file, project));
            fileinfoList.add(jsonObject);
        }
        return fileinfoList;
    }

    /**
     * Each listed key is copied as a String. Values must be strings or null, or the cast fails.
     */
    private static void putParamsByKey(@NotNull Map<String, Object> valueMap,
                               Map<String, Object> parameters, String[] params) {
        for (String param : params) {
            String method = (String) valueMap.get(param);
            parameters.put(param, method);
        }
    }

    // 定义获取 JSON 对象中指定 key 的值的方法

    public static String getValueFromJson(@NotNull JSONObject jsonObjectMessage, @NotNull String key,
                                          @Nullable String defaultValue) {
        // A missing key or a JSON null gives the default. Any other value, including "", is
        // returned as its string form.
        return jsonObjectMessage.getString(key) != null ? jsonObjectMessage.getString(key) : defaultValue;
    }


    /**
     * 展示插件窗口
     *
     * @param project 项目对象
     */

    public static void showChatToolWindow(@NotNull Project project) {
        // If the tool window is not registered for this project, nothing happens.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow == null) {
            return;
        }
        // The content is selected inside the show callback, so it happens after the window is
        // visible. The chosen content is the one whose display name matches the localized chat
        // title and whose component is the chat panel.
        toolWindow.show(() -> {
            ContentManager contentManager = toolWindow.getContentManager();
            Optional<Content> contentOptional = Arrays.stream(contentManager.getContents())
                    .filter(it -> I18nBundle.message("chat.ui.toolwindow.displayname")
                            .equals(it.getDisplayName())).findFirst();
            if (contentOptional.isPresent()) {
                JComponent jContent = contentOptional.get().getComponent();
                if (jContent instanceof ChatToolLocalWindowPanel) {
                    contentManager.setSelectedContent(contentOptional.get());
                }
            }
        });
    }

    /**
     * 发送prompt
     * @param project 项目对象
     * @param messageValue value
     * @param shortcutKey key
     */
    public static void getSendPrompt(Project project, String messageValue, String shortcutKey) {
        // Wraps the prompt text and shortcut key in a SEND_PROMPT message for the webview.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.SEND_PROMPT.getType());
        jsonObject.put("value", messageValue);
        jsonObject.put("key", shortcutKey);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false,
                false);
    }

    /**
     * 获取并且返回发布日志详情
     *
     * @param project 项目对象
     */
    public static void returnReleaseNoteDetail(@NotNull Project project) {
        boolean isNeedShowNote;
        // 获取 release note详情
        ReleaseNoteDetail releaseNoteDetail = PolicyCenterService.getReleaseNoteDetail(true);
        // When no detail is available, a placeholder flagged as not-to-show is still sent, so the
        // webview always gets a reply.
        if (releaseNoteDetail == null) {
            releaseNoteDetail = new ReleaseNoteDetail();
            releaseNoteDetail.setNeedShowNote(false);
        } else {
            String currentData = LocalDateTime.now().toLocalDate().toString();
            String previousShowData = ReleaseNotesPersistentState.getInstance().getPreviousShowData();
            // True when no date has been recorded or the recorded date differs from today's
            // yyyy-MM-dd date. It therefore means the note has not been shown today.
            boolean isShownToday = previousShowData == null || !currentData.equals(previousShowData);
            // The note is shown only when all three hold: it has not been shown today, the
            // release-note version passes isValidVersion, and the user is logged in.
            isNeedShowNote = isShownToday && isValidVersion(releaseNoteDetail.getVersion()) && LoginService.getInstance().isLogin();
            releaseNoteDetail.setNeedShowNote(isNeedShowNote);
            // The description arrives with escaped characters. Unescaping turns sequences such as
            // backslash-n into real line breaks before it is sent.
            releaseNoteDetail.setDescription(StringUtil.unescapeStringCharacters(releaseNoteDetail.getDescription()));
        }
        JSONObject releaseNoteDetailMessage = new JSONObject();
        releaseNoteDetailMessage.put("type", ChatMessagePostType.RETURN_RELEASE_NOTES.getType());
        releaseNoteDetailMessage.put("value", releaseNoteDetail);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(
                releaseNoteDetailMessage), false, false);
    }

    /**
     * 更新release note详情
     *
     * @param messageValue
     */
    public static void updateReleaseNoteShowDetails(String messageValue) {
        // Persisted shape: local plugin version maps to a TreeMap from the latest release-note
        // version to how many times it has been shown.
        boolean notShowAgain = false;
        JSONObject valueObj = JSON.parseObject(messageValue);
        // "ischeck" true means "do not show again".
        if (valueObj != null && valueObj.containsKey("ischeck")) {
            notShowAgain = valueObj.getBoolean("ischeck");
        }
        // 更新release note详情数据
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        Map<String, TreeMap<String, Integer>> releaseNoteShowDetails =
                ReleaseNotesPersistentState.getInstance().getReleaseNoteShowDetails();
        TreeMap<String, Integer> releaseNoteShowDetail = releaseNoteShowDetails.get(localPluginVersion);
        if (releaseNoteShowDetail == null) {
            releaseNoteShowDetail = new TreeMap<>();
        }
        // The latest version comes from the release-note cache entry for the local plugin version.
        String latestPluginVersion = getVersionFromCache();
        Integer currentShowCount = releaseNoteShowDetail.get(latestPluginVersion);
        // Do-not-show-again jumps the count straight to 3. isValidLatestPluginVersion only shows a
        // note whose count is below 3, so each ordinary close adds 1 and the third one ends
        // showing, for example 1 to 2 to 3.
        if (notShowAgain) {
            releaseNoteShowDetail.put(latestPluginVersion, 3);
        } else if (currentShowCount != null) {
            releaseNoteShowDetail.put(latestPluginVersion, currentShowCount + 1);
        } else {
            releaseNoteShowDetail.put(latestPluginVersion, 1);
        }
        releaseNoteShowDetails.put(localPluginVersion, releaseNoteShowDetail);
        // Recording today's date makes returnReleaseNoteDetail skip the note for the rest of the
        // day.
        ReleaseNotesPersistentState.getInstance().setPreviousShowData(
                LocalDateTime.now().toLocalDate().toString());
        ReleaseNotesPersistentState.getInstance().setReleaseNoteShowDetails(releaseNoteShowDetails);
    }

    public static void returnInitPageCases(@NotNull Project project, boolean needRefresh) {
        // Nothing is sent when no case list could be fetched.
        String chatMessage = getInitPageCasesMessage(project, needRefresh);
        if (StringUtils.isNotBlank(chatMessage)) {
            ChatMessageManager.getInstance(project).sendChatMessage(chatMessage, false, false);
        }
    }

    public static void returnInitPageCases(@NotNull Project[] projects, boolean needRefresh) {
        if (ObjectUtils.isEmpty(projects)) {
            return;
        }
        // The case message is built once from the first project and the same text is sent to every
        // project. An empty array or null does nothing.
        String chatMessage = getInitPageCasesMessage(projects[0], needRefresh);
        if (StringUtils.isNotBlank(chatMessage)) {
            Arrays.stream(projects).forEach(
                    project -> {
                        ChatMessageManager.getInstance(project).sendChatMessage(chatMessage, false, false);
                    }
            );
        }
    }

    private static String getInitPageCasesMessage(@NotNull Project project, boolean needRefresh) {
        // A null case list yields null, which both callers treat as "send nothing".
        PromptCenterCases cases = PolicyCenterService.getCaseList(project, needRefresh);
        if (cases == null) {
            return null;
        }
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", ChatMessagePostType.RETURN_INIT_PAGE_CASE_DATA.getType());
        JSONObject value = new JSONObject();
        value.put("homeUrl", EnvUtils.getProperty(EnvPropertiesKey.CASE_LIST_URL));
        value.put("caseUrl", EnvUtils.getProperty(EnvPropertiesKey.CASE_DETAIL_URL));
        value.put("cases", cases.getCases());
        value.put("icons", cases.getIcons());
        // value is stored as a JSON string inside the message, so the payload is encoded twice.
        chatMessage.put("value", JSON.toJSONString(value));
        return JSON.toJSONString(chatMessage);
    }

    /**
     * 获取并且返回GPTs
     *
     * @param project 项目对象
     */
    public static void getAndReturnGPTs(@NotNull Project project, String messageValue) {
        // page and limit arrive as strings and are parsed with Integer.parseInt. A non-numeric
        // value throws and is not caught here. Both are set before refreshGPTs is called.
        JSONObject valueObj = JSON.parseObject(messageValue);
        boolean isInitial = false;
        if (valueObj != null) {
            if (valueObj.containsKey("page")) {
                PromptGPTsUtil.setPage(Integer.parseInt(valueObj.getString("page")));
            }
            if (valueObj.containsKey("limit")) {
                PromptGPTsUtil.setLimit(Integer.parseInt(valueObj.getString("limit")));
            }
            if (valueObj.containsKey("isInitial")) {
                isInitial = valueObj.getBoolean("isInitial");
            }
        }

        // The refreshed list is sent right after, so the webview receives it in the same call.
        PromptGPTsUtil.refreshGPTs(project, !PromptGPTsPersistentState.getInstance().isFirstInstallation,
                !isInitial);
        returnGPTs(project);
    }

    /**
     * 并且返回GPTs
     *
     * @param project 项目对象
     */
    public static void returnGPTs(@NotNull Project project) {
        // 获取 gpt列表信息
        List<PromptGPT> promptGPTsList = PromptGPTsUtil.getAdaptedGPTs();
        // The list passes through DTAgentUtil.processGPTList before it is serialized.
        DTAgentUtil.processGPTList(promptGPTsList);
        JSONObject promptGPTsMessage = new JSONObject();
        promptGPTsMessage.put("type", ChatMessagePostType.RETURN_PROMPT_GPTS_LIST.getType());
        promptGPTsMessage.put("value", promptGPTsList);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(
                promptGPTsMessage), false, false);
    }

    /**
     * 获取并且返回智能体详情信息
     *
     * @param project 项目对象
     */
    public static void getAndReturnAgentInfo(@NotNull Project project, String messageValue, boolean inline) {
        // messageValue must parse to an object. real_agent_id falls back to agent_id when absent,
        // so both ids are the same in that case.
        JSONObject valueObj = JSON.parseObject(messageValue);
        String agentId = valueObj.getString("agent_id");
        String realAgentId = valueObj.containsKey("real_agent_id")
                ? valueObj.getString("real_agent_id") : agentId;
        // 拉取智能体详情信息
        PromptGPTsUtil.refreshAgentDetailInfo(project, !PromptGPTsPersistentState.getInstance().isFirstInstallation,
                agentId, realAgentId);

        returnAgentInfo(project, agentId, inline);
    }

    public static void returnAgentInfo(@NotNull Project project, String agentId, boolean inline) {
        // The agent info is serialized to a JSON string inside the message. Inline requests go to
        // the inline panel as a raw message, and all others go to the chat tool window.
        JSONObject agentInfoMessage = new JSONObject();
        agentInfoMessage.put("type", ChatMessagePostType.RETURN_AGENT_DETAIL_INFO.getType());
        // GPT信息
        agentInfoMessage.put("value", JSON.toJSONString(PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId)));
        if (inline) {
            InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(agentInfoMessage));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(
                    agentInfoMessage), false, false);
        }
    }

    /**
     * 获取并且返回gpts个人提示词
     *
     * @param project 项目对象
     * @return 无
     */
    public static void getAndReturnGPTsPersonalPrompts(@NotNull Project project) {
        // 获取gpt个性化提示词信息
        String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
        // An empty stored string sends "{}". A parse failure is logged and nothing is sent.
        JSONObject personalPromptMapObj = new JSONObject();

        try {
            if (!personalPromptMap.isEmpty()) {
                personalPromptMapObj = JSONObject.parseObject(personalPromptMap);
            }
            // 返回个性化提示词信息
            JSONObject personalPromptMessage = new JSONObject();
            personalPromptMessage.put("type", ChatMessagePostType.RETURN_CUSTOMIZE_PERSONAL_PROMPT.getType());
            personalPromptMessage.put("value", personalPromptMapObj);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(
                    personalPromptMessage), false, false);
        } catch (Exception e) {
            log.error("get and return GPTs personal prompts error: {}",  e.getMessage());
        }
    }

    /**
     * 更新gpts个人提示词
     *
     * @param project     项目对象
     * @param messageValue 提示词信息
     * @return 无
     */
    public static void updateGPTsPersonalPrompts(@NotNull Project project, @NotNull JSONObject messageValue) {
        // The stored data is a JSON object mapping agent id to its personal prompt. This is a
        // read-modify-write of that object, followed by re-sending the whole map to the webview.
        String agentId = messageValue.getString("agentId");
        String prompt = messageValue.getString("value");

        try {
            // 更新gpt个性化提示词信息
            String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
            JSONObject personalPromptMapObj = new JSONObject();
            if (!personalPromptMap.isEmpty()) {
                personalPromptMapObj = JSON.parseObject(personalPromptMap);
            }

            personalPromptMapObj.put(agentId, prompt);
            PromptGPTsPersistentState.getInstance().setPersonalPromptMapInfo(personalPromptMapObj.toJSONString());
            getAndReturnGPTsPersonalPrompts(project);
        } catch (Exception e) {
            log.error("update GPTs personal prompts error: {}", e.getMessage());
        }
    }

    /**
     * 更新最近选择的智能体信息到持久化存储中
     *
     * @param project     项目对象
     * @param messageValue 智能体信息
     */
    public static void updateSelectedGPT(@NotNull Project project, String messageValue) {
        // 更新最近选择的gpt信息到持久化存储中
        try {
            // The remembered selection is keyed by release type, so each release type keeps its
            // own choice. The raw message string is stored as the value.
            String lastSelectGPTMap = PromptGPTsPersistentState.getInstance().getLastSelectGPT();
            JSONObject lastSelectGPTMapObj = new JSONObject();
            if (!lastSelectGPTMap.isEmpty()) {
                lastSelectGPTMapObj = JSONObject.parseObject(lastSelectGPTMap);
            }
            lastSelectGPTMapObj.put(VersionUtil.getReleaseType(), messageValue);
            PromptGPTsPersistentState.getInstance().setLastSelectGPT(lastSelectGPTMapObj.toJSONString());

            // The current agent on ChatMessageManager is updated from agent_id in the same
            // message.
            JSONObject lastGPTInfoMessage = JSON.parseObject(messageValue);
            ChatMessageManager.getInstance(project).setCurrentAgentId(lastGPTInfoMessage.getString("agent_id"));
        } catch (Exception e) {
            // Failures are only logged, and the AgentService notification after the catch still
            // runs.
            log.error("update Selected GPT info error: {}", e.getMessage());
        }
        // 通知body，更新最新选择的智能体
        AgentService.getInstance(project).updateSelectedGPT();
    }

    /**
     * 发送最近选择的智能体信息
     *
     * @param project 项目对象
     */
    public static void sendLastGPTInfo(@NotNull Project project, boolean inline) {
        // 首次安装的情况下需要重新拉去GPTS列表信息
        if (PromptGPTsPersistentState.getInstance().isFirstInstallation) {
            // On first installation the GPT list is fetched before the stored selection is checked
            // against it.
            PromptGPTsUtil.refreshGPTs(project, false, false);
        }

        // 从持久化存储中获取最近选择的gpt信息
        try {
            String lastGPTInfo = PromptGPTsPersistentState.getInstance().getLastSelectGPT();
            String lastGPTInfoValue = "";
            if (!lastGPTInfo.isEmpty()) {
                JSONObject lastGPTInfoMap = JSON.parseObject(lastGPTInfo);
                lastGPTInfoValue = lastGPTInfoMap.getString(VersionUtil.getReleaseType());
            }
            // AgentService may replace the remembered selection before it is validated.
            lastGPTInfoValue = AgentService.getInstance(project).updateUserSelect(lastGPTInfoValue);
            // 发送最近选择的gpt信息到webview
            List<PromptGPT> gptList = PromptGPTsUtil.getAdaptedGPTs();
            // When the adapted list is empty, the locally stored list is used instead.
            if (gptList.isEmpty()) {
                gptList = PromptGPTsUtil.getGPTsFromLocal();
            }
            // A missing selection, or one not found in the list by PromptGPT equality, falls back
            // to the first GPT. Persisting it writes a new object holding only the current release
            // type's key, so selections stored for other release types are dropped.
            if (StringUtils.isBlank(lastGPTInfoValue)
                    || !gptList.contains(JSON.parseObject(lastGPTInfoValue, PromptGPT.class))) {
                lastGPTInfoValue = JSON.toJSONString(gptList.get(0));
                JSONObject lastSelectGPTMapObj = new JSONObject();
                lastSelectGPTMapObj.put(VersionUtil.getReleaseType(), lastGPTInfoValue);
                PromptGPTsPersistentState.getInstance().setLastSelectGPT(lastSelectGPTMapObj.toJSONString());
            }

            JSONObject lastGPTInfoMessage = new JSONObject();
            lastGPTInfoMessage.put("type", ChatMessagePostType.RETURN_LAST_SELECT_GPT.getType());
            lastGPTInfoMessage.put("value", lastGPTInfoValue);
            // The current agent id is set before the message goes out, so later requests use the
            // same agent the webview shows.
            ChatMessageManager.getInstance(project).setCurrentAgentId(JSON.parseObject(lastGPTInfoValue).getString("agent_id"));

            // Inline chat receives the message on its own panel; otherwise it goes to the chat
            // tool window.
            if (inline) {
                InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(lastGPTInfoMessage));
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(
                        lastGPTInfoMessage), false, false);
            }
        } catch (Exception e) {
            log.error("send last GPT info error: {}", e.getMessage());

        }
        // 通知body，更新最新选择的智能体
        AgentService.getInstance(project).sendLastGPTInfo();
    }

    /**
     * 获取并且返回翻译
     *
     * @param project 项目对象
     */

    public static void getReturnTranslation(@NotNull Project project, String message) {
        // The incoming message is parsed on the caller's thread and tagged RETURN_TRANSLATION.
        // Sending is deferred to the event dispatch thread.
        JSONObject jsonObject = JSONObject.parseObject(message);
        jsonObject.put("type", ChatMessagePostType.RETURN_TRANSLATION.getType());
        Runnable runnable = () -> {
            try {
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject),
                        false, false);
            } catch (JSONException ex) {
                log.error("Failed to send prompts: {}", ex.getMessage());
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    /**
     * 获取total和list
     *
     * @param response 响应文本
     * @return 包含total和list的JSON对象
     */
    public static JSONObject getTotalAndListFromResponse(String response) {
        // Expects {"data": {"total": n, "list": [...]}}. A missing total becomes 0. A missing data
        // object or bad JSON returns an empty object with no keys, which callers must handle.
        try {
            // 将响应文本转换为JSONObject
            JSONObject jsonResult = JSON.parseObject(response);
            // 从JSONObject中获取data对象
            JSONObject data = jsonResult.getJSONObject("data");
            // 从data对象中获取total和list
            int total = data.getIntValue("total");
            JSONArray list = data.getJSONArray("list");
            // 创建新的JSONObject对象来存储total和list
            JSONObject object = new JSONObject();
            object.put("total", total);
            object.put("list", list);

            return object;
        } catch (Exception e) {
            log.error("Parse json object failed from knowledge repo or assert: {}", e.getMessage());
            return new JSONObject();
        }
    }


    /**
     * 获取total和知识库列表
     *
     * @param response 响应文本
     * @return 包含total和知识库列表的JSON对象
     */
    public static JSONObject getRepoAssetsFromResponse(String response) {
        // Same shape as getTotalAndListFromResponse, but returns two lists: knowledge base sets
        // and knowledge bases. Failures yield an empty object.
        try {
            // 将响应文本转换为JSONObject
            JSONObject jsonResult = JSON.parseObject(response);
            // 从JSONObject中获取data对象
            JSONObject data = jsonResult.getJSONObject("data");
            // 从data对象中获取total
            int total = data.getIntValue("total");

            // 创建新的JSONObject对象来存储total和知识库列表
            JSONObject object = new JSONObject();
            object.put("total", total);
            object.put("knowledgeBaseSetList", data.getJSONArray("knowledgeBaseSetList"));
            object.put("knowledgeBaseList", data.getJSONArray("knowledgeBaseList"));

            return object;
        } catch (Exception e) {
            log.error("Parse json object failed from knowledge repo and asset: {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Get the module contexts from contextArray

     * @param contextArray The JSONArray of contexts needed to be retrieved
     * @return Pair of the total length and the retrieved contexts
     */

    public static Pair<Long, JSONArray> getContexts(Project project, JSONArray contextArray,
                                                    boolean isFromGlobal, String agentId) {
        // Returns the summed character length together with the built context entries. Only text,
        // file, folder, terminal and problems add to the length. The other types add entries but
        // count nothing. A null array gives (0, []).
        JSONArray contexts = new JSONArray();
        long totalLength = 0;
        if (Objects.isNull(contextArray)) {
            return Pair.create(totalLength, contexts);
        }

        // 遍历 contextArray
        try {
            for (int i = 0; i < contextArray.size(); i++) {
                JSONObject contextObj = contextArray.getJSONObject(i);
                // Outside global use, isFromMessages stays null, and the entries carry a null
                // is_from_messages flag.
                Boolean isFromMessages = null;
                if (isFromGlobal) {
                    isFromMessages = contextObj.getBoolean("isFromMessages");
                }
                // 获取 value 对象
                JSONObject valueObj = contextObj.getJSONObject("value");
                // An entry without a type makes the switch throw. The catch below then stops the
                // loop but keeps the contexts built before that entry. Unknown types are skipped.
                switch (contextObj.getString("type")) {
                    case "text":
                        totalLength += addTextContext(contexts, valueObj, isFromMessages);
                        break;
                    case "file":
                        // File entries get the whole context object, not just its value, because
                        // the case-card flag sits beside "value".
                        totalLength += addFileContext(project, contexts, contextObj, isFromMessages, agentId);
                        break;
                    case "folder":
                        totalLength += addFolderContext(project, contexts, valueObj, isFromMessages, agentId);
                        break;
                    case "terminal":
                        totalLength += addTerminalContext(project, contexts, valueObj, isFromMessages);
                        break;
                    case "problems":
                        totalLength += addProblemContext(project, contexts, isFromMessages);
                        break;
                    case "codebase":
                        addCodeBaseContext(project, contexts, valueObj);
                        break;
                    case "knowledge":
                        addRagContext(contexts, valueObj, isFromMessages);
                        break;
                    case "rules":
                        addRulesContext(contexts, valueObj, isFromMessages);
                        break;
                    case "expert rules":
                        addExpertRulesContext(project, contexts, valueObj, isFromMessages);
                        break;
                    case "commit":
                        addCommitContext(contexts, valueObj, isFromMessages);
                        break;
                    case "symbol":
                        addSymbolContext(project, contexts, valueObj, isFromMessages);
                        break;
                    case "picture":
                        addPictureContext(contexts, valueObj, isFromMessages);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // The failure is logged at info level, and the partial result is still returned.
            log.info("Failed to get contexts from webview. cause {}", e.getMessage());
            log.debug("contextArray = {}", contextArray);
        }
        return Pair.create(totalLength, contexts);
    }

    public static Map<TokenCalculationEnum, Long> getCalculationToken(Project project, JSONArray contextArray) {
        // Sums token counts by category: text, folder, terminal and problems go to TEXT, file
        // references to GLOBAL_CONTEXTS, and expert rules to RULERS_CONTEXTS. Other types are not
        // counted. A non-null array always yields all three keys, while a null array yields an
        // empty map.
        Map<TokenCalculationEnum, Long> tokenCalculationMap = new HashMap<>();
        if (Objects.isNull(contextArray)) {
            return new HashMap<>();
        }

        long curGlobalRefLen = 0;
        long curRulesReLen = 0;
        long curInputLength = 0;
        // 遍历 contextArray
        try {
            for (int i = 0; i < contextArray.size(); i++) {
                JSONObject contextObj = contextArray.getJSONObject(i);
                // 获取 value 对象
                JSONObject valueObj = contextObj.getJSONObject("value");
                switch (contextObj.getString("type")) {
                    case "text":
                        curInputLength += getTextContexts(valueObj);
                        break;
                    case "file":
                        curGlobalRefLen += getFileContext(project, valueObj);
                        break;
                    case "folder":
                        curInputLength += getFolderContext(project, valueObj);
                        break;
                    case "terminal":
                        curInputLength += getTerminalContext(project, valueObj);
                        break;
                    case "problems":
                        curInputLength += getProblemContext(project);
                        break;
                    case "expert rules":
                        curRulesReLen += getRulesContexts(project, valueObj);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            // On failure, the sums reached so far are still stored.
            log.info("Failed to get global contexts from webview. cause {}", e.getMessage());
        }
        tokenCalculationMap.put(TokenCalculationEnum.TEXT, curInputLength);
        tokenCalculationMap.put(TokenCalculationEnum.GLOBAL_CONTEXTS, curGlobalRefLen);
        tokenCalculationMap.put(TokenCalculationEnum.RULERS_CONTEXTS, curRulesReLen);
        return tokenCalculationMap;
    }

    public static Long getTextContexts(JSONObject valueObj) {
        // Token count of the typed input. Missing input counts as 0.
        long totalLength = 0L;
        String input = valueObj.getString("input");
        if (input == null) {
            return totalLength;
        }
        IntArrayList encoded = ENCODING.encode(input);
        totalLength += encoded.size();
        return totalLength;
    }

    /**
     * 计算终端上下文的token数
     *
     * @param project    项目
     * @param value      参数
     */
    private static long getTerminalContext(@NotNull Project project,
                                           JSONObject value) {
        // The "id" picks the source: "terminalLastCommand" reads the last command's output, and
        // anything else reads the active terminal widget. A blank id counts 0.
        String type = value.getString("id");
        if (StringUtils.isBlank(type)) {
            return 0L;
        }
        String content;
        if ("terminalLastCommand".equals(type)) {
            content = TerminalContextUtil.getLastCommandContent(project);
        } else {
            content = TerminalContextUtil.getCurrentActiveWidgetContent(project);
            // Only the last 100000 characters of the widget content are kept. For example, 250000
            // characters keep the final 100000, while shorter content is kept whole. A null
            // content becomes "".
            content = content != null ? content.substring(Math.max(0, content.length() - 100000)) : "";
        }
        IntArrayList encoded = ENCODING.encode(content);
        return encoded.size();
    }

    /**
     * 计算当前编辑文件问题上下文的token数
     *
     * @param project    项目
     */
    private static long getProblemContext(@NotNull Project project) {
        // Counts tokens for each problem in the selected editor file: its description plus the
        // code from five lines before to five lines after it. Without a selected file the count is
        // 0.
        VirtualFile virtualFile = FileUtils.getSelectedVirtualFile(project);
        if (virtualFile == null) {
            return 0L;
        }
        AtomicLong totalLength = new AtomicLong();

        Document document = ReadAction.compute(() ->
                FileDocumentManager.getInstance().getDocument(virtualFile));
        List<HighlightInfo> problems = ProblemsContextUtil.getProblems(project, document);
        problems.forEach(highlightInfo -> {
            int startLine = document.getLineNumber(highlightInfo.getStartOffset());
            int endLine = document.getLineNumber(highlightInfo.getEndOffset());
            int contextStartLine = document.getLineStartOffset(Math.max(0, startLine - 5));
            int contextEndLine = document.getLineEndOffset(Math.min(endLine + 5,
                    document.getLineCount() - 1));
            String context = document.getText(new TextRange(contextStartLine, contextEndLine));
            String errorInfo = highlightInfo.getDescription();
            ENCODING.encode(errorInfo);
            if (errorInfo != null) {
                totalLength.addAndGet(ENCODING.encode(errorInfo).size());
            }
            totalLength.addAndGet(ENCODING.encode(context).size());
        });
        return totalLength.get();
    }

    /**
     * add picture context
     *
     * @param contexts
     * @param value
     * @param isFromMessages
     * @return void
     */
    private static void addPictureContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // Data URLs are cut to the part after the first comma, so "data:image/png;base64,AAAA"
        // becomes "AAAA". A blank base64 value is logged and no entry is added.
        String content = value.getString("base64");
        if (StringUtils.isNotBlank(content)) {
            // 去掉data URL前缀，只保留逗号后面的base64数据
            if (content.contains(",")) {
                content = content.split(",")[1];
            }
            JSONObject pictureContext = new JSONObject();
            pictureContext.put("type", "picture");
            pictureContext.put("is_from_messages", isFromMessages);
            pictureContext.put("name", value.getString("title"));
            pictureContext.put("path", value.getString("path"));
            pictureContext.put("content", content);
            contexts.add(pictureContext);
        } else {
            log.error("picture base64 context is empty.");
        }
    }

    private static void addExpertRulesContext(Project project, JSONArray contexts, JSONObject valueObj,
                                              Boolean isFromMessages) {
        // Project rules are read from a ".mdc" file named after displayName inside the expert temp
        // folder. Other sources use the inline content. match_mode carries triggerType unchanged,
        // unlike expertiese, which lowercases it.
        JSONObject ruleContext = new JSONObject();
        ruleContext.put("is_from_messages", isFromMessages);
        String absoluteFolderPath = ProjectExpertState.getInstance(project).getMasterTmpPath();
        String source = valueObj.getString("source");
        if ("PROJECT".equalsIgnoreCase(source)) {
            ruleContext.put("content", readRuleFileInFolder(absoluteFolderPath, valueObj.getString("displayName")));
        } else {
            ruleContext.put("content", valueObj.getString("content"));
        }
        ruleContext.put("level", valueObj.getString("level"));
        ruleContext.put("match_mode", valueObj.getString("triggerType"));
        ruleContext.put("type", "expert rules");
        ruleContext.put("name", valueObj.getString("title"));
        ruleContext.put("source", source);
        ruleContext.put("id", valueObj.getString("id"));

        contexts.add(ruleContext);
    }

    /**
     * 添加commit上下文
     *
     * @param contexts
     * @param value
     * @param isFromMessages
     * @return void
     */
    private static void addCommitContext(JSONArray contexts, JSONObject value,
                                         Boolean isFromMessages) {
        // Copies the commit fields from the webview's camelCase keys to the snake_case keys the
        // context uses, with commitDiff becoming "diff".
        JSONObject commitContext = new JSONObject();
        commitContext.put("type", "commit");
        commitContext.put("is_from_messages", isFromMessages);
        commitContext.put("commit_author", value.getString("commitAuthor"));
        commitContext.put("commit_time", value.getString("commitTime"));
        commitContext.put("commit_message", value.getString("commitMessage"));
        commitContext.put("diff", value.getString("commitDiff"));
        commitContext.put("commit_id", value.getString("commitId"));

        contexts.add(commitContext);
    }

    /**
     * 添加符号上下文
     *
     * @param contexts
     * @param value
     * @param isFromMessages
     * @return void
     */
    private static void addSymbolContext(Project project, JSONArray contexts,
                                         JSONObject value,
                                         Boolean isFromMessages) {
        // jumpLocation and its offset must be present; otherwise the exception reaches the catch
        // in getContexts.
        JSONObject symbolContext = new JSONObject();

        // 使用 getJSONObject 方法获取 jumpLocation 对象
        JSONObject jumpLocation = value.getJSONObject("jumpLocation");
        // 从 jumpLocation 对象中获取 offset 属性
        int offset = jumpLocation.getInteger("offset");
        String absolutePath = value.getString("absolutePath");
        // The PSI lookup runs inside a read action. Usages are searched for the parent of the
        // element at the offset. When no element or parent exists, symbol_usage is an empty array.
        JSONArray symbolUsages = ApplicationManager.getApplication().runReadAction((Computable<JSONArray>) () -> {
            PsiElement element = SymbolsSearchUtil.getPsiElementByOffset(offset, absolutePath, project);
            if (element == null || element.getParent() == null) {
                return new JSONArray();
            }
            return SymbolsSearchUtil.getSymbolUsages(element.getParent());
        });

        symbolContext.put("type", "symbol");
        symbolContext.put("is_from_messages", isFromMessages);
        symbolContext.put("symbol_name", value.getString("displayName"));
        symbolContext.put("symbol_path", value.getString("filePath"));
        symbolContext.put("start_line", value.getInteger("startLine"));
        symbolContext.put("end_line", value.getInteger("endLine"));
        symbolContext.put("symbol_content", jumpLocation.getString("symbol_content"));
        symbolContext.put("symbol_usage", symbolUsages);

        contexts.add(symbolContext);
    }

    private static void addRulesContext(JSONArray contexts, JSONObject valueObj, Boolean isFromMessages) {
        // Rules are sent under type "knowledge", with the whole value object as new_rules and no
        // is_from_messages flag.
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "knowledge");
        fileContext.put("new_rules", valueObj);
        contexts.add(fileContext);
    }

    /**
     * 添加字符串上下文
     *
     * @param contexts
     * @param value
     */
    private static long addTextContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // Returns the input's character length, not tokens. A missing input adds an entry with
        // null content and counts 0.
        JSONObject textContext = new JSONObject();
        textContext.put("type", "text");
        textContext.put("is_from_messages", isFromMessages);
        String input = value.getString("input");
        textContext.put("content", input);
        contexts.add(textContext);
        return input == null ? 0 : input.length();
    }

    /**
     * 添加上下文文件
     *
     * @param project
     * @param contexts
     * @param contextObj
     * @param isFromMessages
     */
    private static long addFileContext(@NotNull Project project, JSONArray contexts, JSONObject contextObj,
                                       Boolean isFromMessages, String agentId) {
        // There are three cases. A case-card trigger sends its caseCode directly. A startLine of
        // -1 sends the whole file. A positive startLine sends that 1-based inclusive line range.
        // Any other startLine adds the entry with empty content.
        JSONObject value = contextObj.getJSONObject("value");
        // 创建存储文件内容的 JsonObject
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "file");
        // 标记是否来自历史消息
        fileContext.put("is_from_messages", isFromMessages);
        String fileContent = "";

        // A case card needs no file lookup. Its length is the length of caseCode, which must then
        // be present.
        Boolean isCaseCardTrigger = contextObj.getBoolean("isCaseCardTrigger");
        // 问题案例卡片直接返回
        if (isCaseCardTrigger != null && isCaseCardTrigger) {
            fileContent = value.getString("caseCode");
            fileContext.put("content", fileContent);
            contexts.add(fileContext);
            return fileContent.length();
        }

        String filePath = value.getString("path");
        String absolutePath = value.getString("absolutePath");
        // Without an absolute path, the path is resolved as project base plus separator plus the
        // relative path.
        if (StringUtils.isBlank(absolutePath)) {
            absolutePath = project.getBasePath() + File.separator + filePath;
        }
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        // An unresolvable file adds nothing and counts 0.
        if (virtualFile == null) {
            return 0;
        }
        fileContext.put("name", value.getString("displayName"));
        fileContext.put("path", filePath);
        fileContext.put("in_workspace", true);
        Integer startLine = value.getInteger("startLine");
        // -1 为整个文件上下文
        if (startLine != null && startLine == -1) {
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                fileContent = document.getText();
            }
            // 当前为片段上下文
        } else if (startLine != null && startLine > 0) {
            // 获取文档对象
            Document doc = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            int lineCount = doc.getLineCount();
            // 根据 startLine 和 endLine  切片 文档内容
            Integer endLine = Math.min(value.getInteger("endLine"), lineCount);
            JSONObject lineRange = new JSONObject();
            lineRange.put("start", startLine);
            lineRange.put("end", endLine);
            fileContext.put("line_range", lineRange);
            fileContent =
                    ReadAction.compute(() ->
                            doc.getText(new TextRange(doc.getLineStartOffset(startLine - 1),
                                    doc.getLineEndOffset(endLine - 1))));
            // Code-agent and ask-agent requests also get isNewClient and the file's total line
            // count.
            if ("CodeAgent".equals(agentId) || AgentUtil.isAskAgent(project, agentId)) {
                fileContext.put("isNewClient", Boolean.TRUE);
                fileContext.put("toolLines", lineCount);
            }
        }
        fileContext.put("content", fileContent);
        contexts.add(fileContext);
        return fileContent.length();
    }

    private static long getFileContext(@NotNull Project project, JSONObject value) {
        // Mirrors the file selection in addFileContext, without the case-card path, and returns a
        // token count instead of characters.
        String fileContent = "";
        String absolutePath = value.getString("absolutePath");
        if (StringUtils.isBlank(absolutePath)) {
            absolutePath = project.getBasePath() + File.separator + value.getString("path");
        }
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0;
        }
        Integer startLine = value.getInteger("startLine");
        // -1 为整个文件上下文
        if (startLine != null && startLine == -1) {
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                fileContent = document.getText();
            }
            // 当前为片段上下文
        } else if (startLine != null && startLine > 0) {
            // 获取文档对象
            Document doc = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            Integer endLine = Math.min(value.getInteger("endLine"), doc.getLineCount());
            // 根据 startLine 和 endLine  切片 文档内容
            fileContent = ReadAction.compute(() -> doc.getText(
                    new TextRange(doc.getLineStartOffset(startLine - 1), doc.getLineEndOffset(endLine - 1))));
        }
        IntArrayList encoded = ENCODING.encode(fileContent);
        return encoded.size();
    }

    /**
     * 计算文件夹上下文的token数
     *
     * @param project
     * @param value
     */
    private static long getFolderContext(@NotNull Project project, JSONObject value) {
        // Counts tokens of the JSON text of the folder's file tree. There is no fallback for a
        // blank absolutePath here, so an unresolved folder counts 0.
        String absolutePath = value.getString("absolutePath");
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0;
        }
        List<String> fileTree = getFileTree(project, virtualFile);

        IntArrayList encoded = ENCODING.encode(JSON.toJSONString(fileTree));
        return encoded.size();
    }

    private static long addFolderContext(@NotNull Project project, JSONArray contexts, JSONObject value, Boolean isFromMessages, String agentId) {
        // 获取 path 属性的值
        String folderPath = value.getString("path");
        // 根绝当前文件的相对路径转化为 Virtualfile
        String absolutePath = value.getString("absolutePath");
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0;
        }
        JSONObject folderContext = new JSONObject();
        folderContext.put("type", "folder");
        folderContext.put("is_from_messages", isFromMessages);
        folderContext.put("name", value.getString("displayName"));
        folderContext.put("path", folderPath);
        List<String> fileTree = getFileTree(project, virtualFile);
        folderContext.put("file_tree", fileTree);
        // 增加文件夹开关样式逻辑
        AgentService.getInstance(project).addFolderContext(folderContext, virtualFile, agentId);

        contexts.add(folderContext);
        return JSON.toJSONString(fileTree).length();
    }

    /**
     * 获取文件树
     *
     * @param virtualFile 虚拟文件
     */
    public static List<String> getFileTree(@NotNull Project project, VirtualFile virtualFile) {
        // Walks the folder breadth-first, with 50 passed as the limit, and returns each file's
        // project-relative path.
        return FileContextService.getInstance(project).getFilesInFolderBFS(virtualFile,
                50).stream().map(subFile -> com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(subFile, project)).collect(Collectors.toList());
    }

    /**
     * 添加当前编辑文件问题上下文
     *
     * @param project        项目
     * @param contexts       当前上下文
     * @param isFromMessages 是否来自历史消息
     */
    private static long addProblemContext(@NotNull Project project,
                                          JSONArray contexts, Boolean isFromMessages) {
        // Adds one "problem" entry for each problem in the selected editor file, using the same
        // five-line window as getProblemContext. The returned length is characters of descriptions
        // plus code.
        VirtualFile virtualFile = FileUtils.getSelectedVirtualFile(project);
        if (virtualFile == null) {
            return 0L;
        }
        AtomicLong totalLength = new AtomicLong();
        String basePath = project.getBasePath();

        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        List<HighlightInfo> problems = ProblemsContextUtil.getProblems(project, document);
        problems.forEach(highlightInfo -> {
            int startOffset = highlightInfo.getStartOffset();
            int endOffset = highlightInfo.getEndOffset();
            int startLine = document.getLineNumber(startOffset);
            int endLine = document.getLineNumber(endOffset);
            int contextStartLine = document.getLineStartOffset(Math.max(0, startLine - 5));
            int contextEndLine = document.getLineEndOffset(Math.min(endLine + 5,
                    document.getLineCount() - 1));
            String context = document.getText(new TextRange(contextStartLine, contextEndLine));
            JSONObject problemContext = new JSONObject();
            problemContext.put("type", "problem");
            problemContext.put("is_from_messages", isFromMessages);
            String errorInfo = highlightInfo.getDescription();
            problemContext.put("error_info", errorInfo);
            problemContext.put("code_context", context);
            totalLength.addAndGet(errorInfo == null ? 0 : errorInfo.length());
            totalLength.addAndGet(context.length());
            // Without a project base path the absolute path is used. Otherwise the path is
            // relative to the base, with '/' separators.
            problemContext.put("path", basePath == null
                    ? virtualFile.getPath()
                    : FileUtil.getRelativePath(basePath, virtualFile.getPath(), '/'));
            JSONObject lineRange = new JSONObject();
            // The document's 0-based line numbers are shifted to the 1-based numbers the context
            // uses.
            lineRange.put("start", startLine + 1);
            lineRange.put("end", endLine + 1);
            problemContext.put("line_range", lineRange);
            contexts.add(problemContext);
        });
        return totalLength.get();
    }

    /**
     * 添加上下文终端
     *
     * @param project        项目
     * @param contexts       上下文
     * @param value          参数
     * @param isFromMessages 是否来自历史消息
     */
    private static long addTerminalContext(@NotNull Project project,
                                           JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // Same source choice and 100000-character tail as getTerminalContext, but both cases store
        // the text as command_io and return its character length.
        String type = value.getString("id");
        if (StringUtils.isBlank(type)) {
            return 0;
        }
        JSONObject terminalContext = new JSONObject();
        terminalContext.put("type", "terminal");
        terminalContext.put("is_from_messages", isFromMessages);
        String content = "";
        if ("terminalLastCommand".equals(type)) {
            content = TerminalContextUtil.getLastCommandContent(project);
            terminalContext.put("command_io", content);
        } else {
            content = TerminalContextUtil.getCurrentActiveWidgetContent(project);
            content = content != null ? content.substring(Math.max(0, content.length() - 100000)) : "";
            terminalContext.put("command_io", content);
        }
        contexts.add(terminalContext);
        return content.length();
    }


    /**
     * 添加代码库上下文
     *
     * @param project 项目
     * @param value   值
     */
    private static void addCodeBaseContext(@NotNull Project project, JSONArray contexts, JSONObject value) {
        // An empty codebase search result adds no entry.
        JSONObject codeBaseContext = CodeBaseService.getInstance().codebaseSearchContext(project);
        if (!ObjectUtils.isEmpty(codeBaseContext)) {
            contexts.add(codeBaseContext);
        }
    }

    /**
     * 填充rag上下文
     *
     * @param contexts
     * @param value
     * @param isFromMessages
     * @return
     */
    private static void addRagContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // 创建知识库上下文的 JsonObject
        JSONObject ragContext = new JSONObject();
        // The knowledge entry carries the asset id and the raw kbArea value.
        ragContext.put("type", "knowledge");
        ragContext.put("is_from_messages", isFromMessages);
        ragContext.put("id", value.getString("assetId"));
        ragContext.put("area", value.get("kbArea"));
        contexts.add(ragContext);
    }

    /**
     * get version from cache
     *
     * @return
     */
    private static String getVersionFromCache() {
        // Reads the cached release note for the local plugin version and returns its version. The
        // cache must hold an entry for that version.
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        Map<String, ReleaseNoteDetail> releaseNoteCacheMap =
                ReleaseNotesPersistentState.getInstance().getReleaseNoteCacheMap();
        return releaseNoteCacheMap.get(localPluginVersion).getVersion();

    }

    /**
     * 校验版本 是否合法
     *
     * @param latestPluginVersion
     * @return
     */
    private static boolean isValidVersion(String latestPluginVersion) {

        // A null show-detail map means nothing has been shown yet, so any version is accepted.
        Map<String, TreeMap<String, Integer>> releaseNoteShowDetails =
                ReleaseNotesPersistentState.getInstance().getReleaseNoteShowDetails();
        if (releaseNoteShowDetails == null) {
            return true;
        }
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        TreeMap<String, Integer> releaseNoteShowDetail = releaseNoteShowDetails.get(localPluginVersion);

        // Both must hold: the release note must be newer than the installed plugin, and its show
        // count must still allow showing.
        return isLatestPluginVersion(latestPluginVersion, localPluginVersion) && isValidLatestPluginVersion(releaseNoteShowDetail, latestPluginVersion);
    }

    private static boolean isLatestPluginVersion(String latestPluginVersion, String localPluginVersion) {
        // A blank latest version never qualifies. Otherwise versions are compared segment by
        // segment with VersionComparatorUtil, and a negative result means the installed version is
        // older.
        return StringUtils.isNotBlank(
                latestPluginVersion) && VersionComparatorUtil.compare(localPluginVersion, latestPluginVersion) < 0;
    }

    private static boolean isValidLatestPluginVersion(TreeMap<String, Integer> releaseNoteShowDetail,
                                                      String latestPluginVersion) {
        // Showing is allowed when the local version has no record yet, or when the latest version
        // has no count and is newer than the map's last key, or when its count is below 3. lastKey
        // is the largest key by string order, not by version order.
        return (releaseNoteShowDetail == null)
                || (releaseNoteShowDetail.get(latestPluginVersion) == null
                && VersionComparatorUtil.compare(releaseNoteShowDetail.lastKey(), latestPluginVersion) < 0)
                || (releaseNoteShowDetail.get(latestPluginVersion) != null
                && releaseNoteShowDetail.get(latestPluginVersion) < 3);
    }

    /**
     * 校验文本长度
     *
     * @param text      文本
     * @param maxLength 最大长度
     * @return true or false
     */
    public static boolean isInValidTextLength(@NotNull String text, int maxLength) {
        // Strictly greater than the limit. With a limit of 8000, 8000 characters pass and 8001
        // fail.
        return text.length() > maxLength;
    }

    /**
     * 校验文本长度
     *
     * @param project   项目
     * @param text      文本
     * @param maxLength 最大长度
     * @return true or false
     */
    public static boolean validateTextLength(@NotNull Project project, @NotNull String text, int maxLength) {
        // Returns true when the text is too long and warns the user with the limit in the message.
        boolean isTooLong = isInValidTextLength(text, maxLength);
        if (isTooLong) {
            NotificationUtil.warn(project,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", maxLength), null);
        }
        return isTooLong;
    }

    /**
     * 校验已经选中文本的长度
     *
     * @param project      项目
     * @param selectedText 选中的文本
     * @return true,false
     */
    public static boolean isInvalidSelectedTextLength(@NotNull Project project, SelectedTextMessage selectedText) {
        // A missing selection or missing text counts as valid.
        return selectedText != null && selectedText.getValue() != null &&
                validateTextLength(project, selectedText.getValue(), ConstantUtil.MAX_SENDMESSAGE_LENGTH);
    }

    /**
     * 校验已经选中文本的token长度
     *
     * @param project      项目
     * @param selectedText 选中的文本
     * @return true,false
     */
    private static boolean isInvalidSelectedTextToken(@NotNull Project project,
                                                      SelectedTextMessage selectedText,
                                                      int truncateLength) {
        // Compares the token count against truncateLength and warns when it is exceeded. A missing
        // selection counts as valid.
        boolean isTooLong = selectedText != null && selectedText.getValue() != null
                && CalculationTokenUtil.calculationTokens(selectedText.getValue()) > truncateLength;
        if (isTooLong) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.token.limit"), null);
        }
        return isTooLong;
    }

    // 校验提问长度
    public static void validateContextLength(@NotNull Project project, JSONObject value, String reAnswerData) {
        // 获取messages
        JSONArray questionArray = null;
        String questionStr = null;
        JSONArray contextsArray = value.getJSONArray("contextsInfo");
        String task = (String) value.get("menuTask");
        // An empty menuTask counts as plain chat.
        String menuTask = StringUtils.isEmpty(task) ? "chat" : task;
        boolean askAgentMode = value.getBoolean("askAgent") != null && value.getBoolean("askAgent");
        // "question" is either an array or a string. getJSONArray throws on a plain string, which
        // then falls back to reading it as a string.
        try {
            questionArray = value.getJSONArray("question");
        } catch (Exception e) {
            questionStr = value.getString("question");
        }
        JSONArray finalQuestionArray = questionArray;
        // The check works on a copy, so appending contextsInfo below does not change the question
        // array echoed back in the reply.
        JSONArray validateQuestionArray = questionArray != null
                ? (JSONArray) questionArray.clone()
                : new JSONArray();
        String finalQuestionStr = questionStr;
        // 异步校验验证文本
        ApplicationManager.getApplication().invokeLater(() -> {
            SelectedTextMessage selectedText = null;
            // The defaults are 8000 characters and 24000 tokens. With agentInfo present, the
            // character budget comes from ChatMessageManager's max content size, and
            // truncate_length replaces the token budget when given.
            int maxLength = 8000;
            String agentId = "";
            int truncateLength = 24000;
            JSONObject agentInfo = value.getJSONObject("agentInfo");
            if (agentInfo != null) {
                agentId = agentInfo.getString("agentId");
                maxLength = ChatMessageManager.getInstance(project).getMaxContentFileSize();
                Integer truncateLen = agentInfo.getInteger("truncate_length");
                truncateLength = truncateLen != null
                        ? truncateLen
                        : truncateLength;
            }
            // Agents other than the default and code agents use a character budget. The default
            // and code agents use the token budget in the else branch.
            if (!(AgentUtil.isDefaultAgent(agentId) || AgentUtil.isCodeAgent(agentId))) {
                if (value.getBoolean("needSelectionInfo")) {
                    selectedText = ChatMessageUtil.getSelectedText(project);
                    if (ChatMessageUtil.isInvalidSelectedTextLength(project, selectedText)) {
                        return;
                    }
                }
                // Only 80% of the budget is allowed, so 8000 becomes 6400.
                maxLength = (int) (maxLength * 0.8);
                // Only the question array is measured here; contextsInfo is not included. A string
                // question has no array and measures 0.
                Long curInputLength = getContexts(project, finalQuestionArray, false, agentId).getFirst();
                ValidateSuccessMessage.InputLengthValidate inputLengthValidate =
                        new ValidateSuccessMessage.InputLengthValidate();
                // Equal to the budget still counts as valid. File references are not judged
                // separately on this path.
                inputLengthValidate.setValid(curInputLength <= maxLength);
                inputLengthValidate.setGlobalRefValid(true);
                inputLengthValidate.setMaxInputLength(maxLength);
                inputLengthValidate.setCurInputLength(curInputLength);
                ValidateSuccessMessage.SelectedTextValue selectedTextValue = new ValidateSuccessMessage
                        .SelectedTextValue(finalQuestionArray != null ? finalQuestionArray : finalQuestionStr,
                        selectedText, inputLengthValidate);

                ValidateSuccessMessage validateSuccessMessage =
                        new ValidateSuccessMessage(ChatMessagePostType.ON_VALIDATE_TEXT_SUCCESS.getType(),
                                selectedTextValue, reAnswerData);
                ChatMessageManager.getInstance(project)
                        .sendChatMessage(JSON.toJSONString(validateSuccessMessage),
                                "Failed to send validate text success", false, false);
            } else {
                if (value.getBoolean("needSelectionInfo")) {
                    selectedText = ChatMessageUtil.getSelectedText(project);
                    if (ChatMessageUtil.isInvalidSelectedTextToken(project, selectedText, truncateLength)) {
                        return;
                    }
                }
                if (Objects.isNull(validateQuestionArray)) {
                    return;
                }
                if (!Objects.isNull(contextsArray)) {
                    validateQuestionArray.addAll(contextsArray);
                }
                // Every key is present because the array is non-null, so the unboxing below cannot
                // meet a missing value.
                Map<TokenCalculationEnum, Long> calculationToken = getCalculationToken(project, validateQuestionArray);
                Long curInputLength = calculationToken.get(TokenCalculationEnum.TEXT);
                Long curGlobalRefLen = calculationToken.get(TokenCalculationEnum.GLOBAL_CONTEXTS);
                Long curRulesReLen = calculationToken.get(TokenCalculationEnum.RULERS_CONTEXTS);
                Long curAlwaysRulesLength = AgentService.getInstance(project).getAlwaysRulesLength(agentId);
                ValidateSuccessMessage.InputLengthValidate inputLengthValidate;
                // In plain chat outside ask-agent and code-agent mode, rules and always-on rules
                // count toward the input. File references get their own budget of four times
                // truncateLength, for example 24000 gives 96000.
                if (MenuTaskEnum.CHAT.getType().equals(menuTask) && !askAgentMode && !AgentUtil.isCodeAgent(agentId)) {
                    int maxGlobalRefLength = truncateLength * 4;
                    curInputLength += curRulesReLen;
                    curInputLength += curAlwaysRulesLength;
                    curRulesReLen += curAlwaysRulesLength;
                    inputLengthValidate = new ValidateSuccessMessage.InputLengthValidate(curInputLength <= truncateLength,
                            curGlobalRefLen <= maxGlobalRefLength, truncateLength,
                            maxGlobalRefLength, curInputLength, curGlobalRefLen, curRulesReLen);
                } else {
                    // Every other case counts rules, always-on rules and file references all
                    // against the single truncateLength, and the file-reference check is always
                    // reported valid.
                    curInputLength += curRulesReLen;
                    curInputLength += curAlwaysRulesLength;
                    curInputLength += curGlobalRefLen;
                    curRulesReLen += curAlwaysRulesLength;
                    inputLengthValidate = new ValidateSuccessMessage.InputLengthValidate(curInputLength <= truncateLength, true, truncateLength,
                            truncateLength, curInputLength, curGlobalRefLen, curRulesReLen);
                }

                ValidateSuccessMessage.SelectedTextValue selectedTextValue = new ValidateSuccessMessage
                        .SelectedTextValue(finalQuestionArray != null ? finalQuestionArray : finalQuestionStr,
                        selectedText, inputLengthValidate);

                ValidateSuccessMessage validateSuccessMessage =
                        new ValidateSuccessMessage(ChatMessagePostType.ON_VALIDATE_TEXT_SUCCESS.getType(),
                                selectedTextValue, reAnswerData);
                ChatMessageManager.getInstance(project)
                        .sendChatMessage(JSON.toJSONString(validateSuccessMessage),
                                "Failed to send validate text success", false, false);
            }

        });
    }

    public static long getRulesContexts(@NotNull Project project,
                                        JSONObject valueObj) {
        // Token count of one expert rule. Project rules are read from the ".mdc" file, and others
        // use the inline content.
        long totalLength = 0;
        String absoluteFolderPath = ProjectExpertState.getInstance(project).getMasterTmpPath();
        String content = "";
        String source = valueObj.getString("source");
        if ("PROJECT".equalsIgnoreCase(source)) {
            content = readRuleFileInFolder(absoluteFolderPath, valueObj.getString("displayName"));
        } else {
            content = valueObj.getString("content");
        }
        IntArrayList encoded = ENCODING.encode(content);
        totalLength += encoded.size();
        return totalLength;
    }

    private static String readRuleFileInFolder(String folderPath, String displayName) {
        // The path is built by string concatenation of the folder, displayName and ".mdc". It is
        // accepted only if its canonical path stays inside the canonical folder. A displayName
        // such as "../x" resolves outside and yields "".
        String prefix = folderPath == null ? "" : folderPath;
        File file = new File(prefix + displayName + ".mdc");
        try {
            String basePath = new File(prefix).getCanonicalPath();
            // Canonical paths drop the trailing separator. It is restored when the folder was
            // given with one, so a sibling such as "rules-other" does not pass a prefix test
            // against "rules".
            if ((prefix.endsWith("/") || prefix.endsWith(File.separator)) && !basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                log.warn("rule file is outside of the rules folder: {}", displayName);
                return "";
            }
        } catch (IOException e) {
            log.error("resolve rule file path error: {}", e.getMessage());
            return "";
        }
        return FileUtils.readFileContent(file);
    }

    public static Long getAlwaysRulesLength(@NotNull Project myProject) {
        // Sums tokens over every Always rule. Unlike expertiese, rules are not deduplicated by id,
        // and the rule list must not be null.
        long expertRulesLength = 0L;
        // 获取左侧所有规则
        List<FormInfo> formInfos = RuleSetting.getRuleInfos(myProject, true);
        for (FormInfo formInfo : formInfos) {
            // 排除非always模式的规则
            if (!"Always".equalsIgnoreCase(formInfo.getTriggerType())) {
                continue;
            }
            String content  = formInfo.getContent();
            if (formInfo.getSource().equalsIgnoreCase("PROJECT")) {
                File file = new File(myProject.getBasePath() + formInfo.getFilePath());
                content = FileUtils.readFileContent(file);
            }
            expertRulesLength += ENCODING.encode(content).size();
        }
        return expertRulesLength;
    }

    private static SelectedTextMessage getSelectedText(@NotNull Project project) {
        // Returns null without an editor or selection. As a side effect, the selection is cached
        // as the preview text on ChatMessageManager.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            return null;
        }
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        if (textDetail == null) {
            return null;
        }
        // 缓存选中的代码
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        // 返回选中的代码信息
        return getSelectedTextMessage(project, textDetail);
    }

    public static void sendSelectedText(@NotNull Project project, TextDetail textDetail) {
        // The selection is cached before validation, so it stays cached even when the checks below
        // reject it.
        if (textDetail == null) {
            return;
        }
        // 缓存选中的代码
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        // token统计
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // The default agent uses the token check in CalculationTokenUtil, which returns true to
        // reject. Other agents use the character limit with a warning.
        if (AgentUtil.isDefaultAgent(currentAgentId)) {
            if (CalculationTokenUtil.getValidateResult(project, textDetail)) {
                return;
            }
        } else {
            if (isInValidTextLength(textDetail.getCompleteText(), ConstantUtil.MAX_SENDMESSAGE_LENGTH)) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("select.text.limit", ConstantUtil.MAX_SENDMESSAGE_LENGTH), null);
                return;
            }
        }
        // 返回选中的代码信息
        SelectedTextMessage message = getSelectedTextMessage(project, textDetail);
        // 异步发送前端选中的代码信息
        ApplicationManager.getApplication().invokeLater(() -> {
            // The tool window is shown first. If the webview is ready the message is sent;
            // otherwise it is stored through setMessages for later delivery.
            showChatToolWindow(project);
            if (ChatMessageManager.getInstance(project).isInit()) {
                ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(message), "Failed to send selection changed", false, true);
            } else {
                ChatMessageManager.getInstance(project).setMessages(JSON.toJSONString(message), null);
            }
        });
    }

    @NotNull
    private static SelectedTextMessage getSelectedTextMessage(@NotNull Project project, TextDetail textDetail) {
        // Line numbers are converted to 1-based. fileName holds the position's file path, filePath
        // its project-relative form, and absolutePath the URL form.
        TextPosition position = textDetail.getPosition();
        SelectedTextMessage message = new SelectedTextMessage();
        message.setType(ChatMessagePostType.SEND_SELECTION.getType());
        message.setValue(textDetail.getCompleteText());
        message.setFileName(position.getFilePath());
        message.setFilePath(com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(position.getFilePath(), project));
        message.setAbsolutePath(position.getFilePathUrl());
        message.setStartLine(TextPosition.transformToOneBasedCoordinateSystem(position.getStartLine()));
        message.setEndLine(TextPosition.transformToOneBasedCoordinateSystem(position.getEndLine()));
        message.setLanguage(textDetail.getLanguage());
        message.setStartCharacter(position.getSelectionStart());
        message.setEndCharacter(position.getSelectionEnd());
        return message;
    }

    public static boolean useLoadingBySwing() {
        // True only when the IDE-variant check in PluginInfoUtils is false and the bundle entry
        // parses as "true", case-insensitively. Anything else, including a missing value, gives
        // false.
        return !PluginInfoUtils.isDevEcoVersion()
                && Boolean.parseBoolean(CommonBundle.message("jcef.chat.loading.use.swing"));
    }


    public static void getStepGuideStorage(Project project) {
        // Sends the persisted step-guide storage to the webview unchanged.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_STEP_GUIDE_STORAGE.getType());
        jsonObject.put("value", CodeElfPersistentState.getInstance().stepGuideStorage);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    public static String getProjectLevelPrompt(Project project) {
        // Reads rules/projectRules.txt under the project-level root. A missing file gives "".
        String projectLevelPrompt = "";
        String projectLevelRootName = VersionUtil.getProjectLevelRootName();
        String projectRulesPath = projectLevelRootName + File.separator + "rules" + File.separator + "projectRules.txt";
        if (FileUtils.isFileExists(project, projectRulesPath)) {
            projectLevelPrompt = FileUtils.readTextFile(project, projectRulesPath);
        }
        return projectLevelPrompt;
    }

    public static boolean kiaRepoCheck(Project project, String filePath) {
        // The check only runs in internal builds and with a project and path. Otherwise it reports
        // false without recording anything.
        if (!VersionUtil.isInternal()) {
            return false;
        }
        if (project == null || filePath == null) {
            return false;
        }
        // The time of the cached repository check is measured in milliseconds and recorded with
        // DottingService, along with the result.
        long startTime = System.currentTimeMillis();
        boolean isKIA = GitUtils.checkKiaRepoFromCache(project, filePath);
        long kiaTimeCost = System.currentTimeMillis() - startTime;
        DottingService.getInstance(project).updateKeyPhaseTimeCost(kiaTimeCost, KeyPhaseTimeType.KIA_CHECK_TIME);
        DottingService.getInstance(project).setIsKiaRepo(isKIA);
        return isKIA;
    }
}
