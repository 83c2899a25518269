package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.listener.ProjectStateListener;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.InitConfigData;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.PluginConfigChange;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天消息管理类
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    /**
     * 当前回答的ID
     */
    private String answerId;

    /**
     * 当前选择的agentId
     */
    private String myAgentId;

    /**
     * 与前端交互获取的agentId
     */
    private String currentAgentId;

    /**
     * 与前端交互获取的消息内容
     */
    private JSONObject jsonObjectFromWebview;

    /**
     * 生成对应的埋点内容
     *
     * @param message 埋点信息
     * @return map
     */
    private Map<String, String> getDotStr(String message) {
        // Returns an empty map when the message is blank, is not a JSON array, or is an empty
        // array. Each element is expected to be a JSON object, and only elements of type text
        // contribute; a later element overwrites an earlier value for the same key.
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isBlank(message)) {
            return params;
        }
        JSONArray array;
        try {
            array = JSONArray.parseArray(message);
        } catch (JSONException e) {
            return params;
        }
        if (array == null || array.isEmpty()) {
            return params;
        }
        for (Object object : array) {
            JSONObject jsonObject = (JSONObject) object;
            // A missing type counts as an empty string, so that element is skipped. The match on
            // text ignores case.
            String type = jsonObject.get("type") == null ? "" : jsonObject.get("type").toString();
            if (!type.equalsIgnoreCase("text")) {
                continue;
            }
            if (jsonObject.get("acceptionQuestion") != null) {
                params.put("acceptionQuestion", jsonObject.get("acceptionQuestion").toString());
            }
            if (jsonObject.get("putCardName") != null) {
                params.put("putCardName", jsonObject.get("putCardName").toString());
            }
        }
        return params;
    }

    private void handleToolCallPreviews(ChatInStreamParameters parameters) {
        // Does nothing when there is no last response or it has no output list.
        if (parameters.lastResponse == null || parameters.lastResponse.getOutput() == null) {
            return;
        }

        List<ModelOutPut> outputs = parameters.lastResponse.getOutput();
        outputs.forEach(output -> {
            String type = output.getType();
            String name = output.getName();
            // Inside forEach, this return skips only the current output. Only function_call
            // outputs are considered.
            if (!"function_call".equalsIgnoreCase(type)) {
                return;
            }

            // list_files 工具需要实时预览
            if (ToolsType.LIST_FILES.getToolName().equals(name)) {
                JSONObject info = new JSONObject();
                ListsFileTool.getInstance(myProject).preview(output, info, myProject, currentAgentId);
            }
        });
    }

    /**
     * 切换inlineChat问题类型时中止未完成的生成并重置选中文本
     *
     * @param value 类型值
     */
    private void inlineChatTypeChange(String value) {
        // Runs later on the UI thread. The new question type is stored first, then any unfinished
        // generation is aborted. Last, the selection is reset to the initial complete text, so the
        // user's original text is restored before the new type is used.
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatService.getInstance(myProject).setQuestionType(value);
            if (!isDone()) {
                abortGeneration(true);
            }
            InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
            inlineChatService.resetSelectedText(inlineChatService.getInitialText().getCompleteText(), myProject);
        });
    }

    private void sendInlineChatDoneMessage(ChatInStreamParameters parameters) {
        InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
        // The request id is stored on the inline service before any result is shown, for both
        // question types.
        inlineChatService.setRequestId(parameters.requestDottingInfo.getRequestId());
        // A QuickQuestion posts the whole message to the inline panel. Every other type passes
        // only the message value to the inline response handler.
        if (InlineChatQuestionType.QuickQuestion.getType().equals(inlineChatService.getQuestionType())) {
            inlineChatService.getPanel().postRawMessage(JSON.toJSONString(parameters.lastestChatMessage));
            inlineChatService.getPanel().showResults();
        } else {
            handleInlineChatResponse(parameters.lastestChatMessage.getValue(), myProject);
        }
    }

    private void sendDoneMessage(@NotNull String menuTask, ChatMessageManager chatMessageManager,
        ChatInStreamParameters parameters, boolean inline, String currentAgentId) {
        // Inline takes precedence over the agent type. The DT agent is checked before the code
        // agent, and any other agent gets a plain sidebar message marked as done.
        if (inline) {
            sendInlineChatDoneMessage(parameters);
        } else if (AgentUtil.isDTAgent(currentAgentId)) {
            DTAgentService.dtAgentSendChatMsg(myProject, chatMessageManager, parameters);
        } else if (AgentUtil.isCodeAgent(currentAgentId)) {
            CodeAgentService.codeAgentSendChatMsg(myProject, chatMessageManager, parameters);
        } else {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
        }
        // The agent service may finish the message itself. Only when it returns false is the
        // generic RESPONSE_DONE message sent.
        boolean agentDone =
            AgentService.getInstance(myProject).sendDoneMessage(menuTask, chatMessageManager, parameters, inline);
        if (!agentDone) {
            chatMessageManager.doneTheMessage(parameters.answerId, menuTask, true,
                ChatMessagePostType.RESPONSE_DONE.getType(), inline);
        }
        // The request is always dotted as successful here, after the done message, whichever
        // branch sent it.
        parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        ChatMessageService.getInstance()
            .dotChatRequest(myProject, parameters.requestDottingInfo, PostProcessUtil.shouldDotRender(parameters.chatStreamProcessType), inline);
    }

    /**
     * 处理调用接口的时候返回的错误响应
     *
     * @param chatMessageManager chatMessageManager
     * @param errorCode          错误码
     * @param errorMsg           错误信息
     * @param subTitle           通知栏子标题
     */
    public void handleErrorCode(ChatMessageManager chatMessageManager, ChatInStreamParameters parameters,
                                String subTitle, String errorCode, String errorMsg, QuestionBodyData questionBodyData) {
        // 如果无错误码则走正常流程
        if (StringUtils.isBlank(errorCode) || ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            // A blank code or the success code returns without setting isErrorSend.
            return;
        }

        // Sensitive codes are checked first, so they never reach the timeout, token or generic
        // branches.
        if (ErrorCode.isSensitive(errorCode)) {
            // 如果是敏感词错误码则展示敏感词告警信息
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, errorMsg, subTitle, false, questionBodyData);
        } else if (ErrorCode.TIMEOUT.getCode().equals(errorCode)) {
            // 当前用户的提问次数已达到对应规格的限制
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, ChatI18nBundle.message("request.limit"),
                subTitle, false, questionBodyData);

            // The user sees the request limit text rather than errorMsg, and the request is dotted
            // as TIMEOUT.
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(errorCode)) {
            // An expired token is not dotted. questionBodyData must be non-null here, because its
            // task is read.
            showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), questionBodyData.getTask());
        } else {
            // 非以上异常则展示接口错误信息
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
            // Any other code is dotted as EXCEPTION before the notification is shown.
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
            chatMessageManager.notificationErrorMessage(
                parameters.traceId, errorMsg, subTitle, false, questionBodyData);
        }
        // Set for every non-success code, including the sensitive and token branches.
        parameters.isErrorSend = true;
    }

    public void showReLoginAnswer(String errorMsg, String menuTask) {
        // Inline chat shows a login notification and ends the message instead of posting a
        // re-login answer to the sidebar.
        boolean isInlineChat = MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask);
        if (isInlineChat) {
            showReLoginNotification();
            doneTheMessage(true, menuTask);
            return;
        }
        showReLoginAnswer(errorMsg);
    }

    /**
     * token过期时在侧边栏展示重新登录的回答
     */
    public void showReLoginAnswer(String errorMsg) {
        ChatMessage message = new ChatMessage();
        message.setType(ChatMessagePostType.SHOW_RE_LOGIN_ANSWER.getType());
        message.setValue(errorMsg);

        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
        doneTheMessage();
    }

    public void showReLoginNotification() {
        NotificationAction action = LoginStatusChangedHandler.getNotificationAction(myProject,
            I18nBundle.message("relogin.title"));
        LoginService.getInstance().showLoginTip(myProject,
            I18nBundle.message("login.chat.expire.tip.info"), action);
    }

    /**
     * 发送初始化配置信息
     */
    public void sendInitConfigInfo(@NotNull Project project) {
        // Built for the given project rather than myProject. The two switches mirror the fields in
        // getPluginConfigChange, so both stay in step with the persistent state.
        InitConfigData initConfigData = new InitConfigData();
        initConfigData.setLocale(I18nUtil.getLocaleLanguage());
        initConfigData.setPluginVersion(PluginInfoUtils.getPluginVersion());
        initConfigData.setEnv(AICodeConfig.get("environment"));
        initConfigData.setVersionType(VersionUtil.getReleaseType());
        initConfigData.setColorTheme(UiUtils.getThemeColor());
        initConfigData.setInnerAdvisorUrl(AICodeConfig.get("inner.advisor.url"));
        initConfigData.setPublicAdvisorUrl(AICodeConfig.get("public.advisor.url"));
        initConfigData.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        initConfigData.setNeedKeepContext(CodeElfPersistentState.getInstance().keepContext);
        initConfigData.setCodebaseWebUrl(TsBotServiceUtil.getCodebaseWebUrl());
        initConfigData.setCodebaseGuideUrl("https://docs.example/guide/codebase");

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SEND_INIT_CONFIG_INFO.getType());
        chatMessage.setValue(JSON.toJSONString(initConfigData));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);

        // 发送当前环境信息
        ChatMessageService.getInstance().sendEnvMessage(project);
    }

    /**
     * 获取插件配置变更信息
     *
     * @return 插件配置变更信息
     */
    public PluginConfigChange getPluginConfigChange() {
        // Carries the same keepContext and reasoningProcessSwitch values that sendInitConfigInfo
        // sends at startup.
        PluginConfigChange pluginConfigChange = new PluginConfigChange();
        pluginConfigChange.setNeedKeepContext(CodeElfPersistentState.getInstance().keepContext);
        pluginConfigChange.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);

        return pluginConfigChange;
    }

    /**
     * 向侧边栏发送主题变更消息
     */
    public void sendThemeChangedMessage() {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessagePostType.THEME_CHANGE.getType());
        message.put("value", UiUtils.getThemeColor());

        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
    }

    private void getSelectFilePath(Project myProject, String answerId) {
        // If the chooser is cancelled, the path and name stay empty, but a reply with the answerId
        // is still sent. This way the webview can match the reply to its request.
        String path = "";
        String selectFileName = "";
        FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor();
        fileChooserDescriptor.setTitle("Select a file");
        fileChooserDescriptor.setDescription("Choose a file to open or save");
        fileChooserDescriptor.setShowFileSystemRoots(true);
        VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, myProject, null);
        if (file != null) {
            path = file.getPath();
            selectFileName = file.getName();
        }
        JSONObject val = new JSONObject();
        val.put("filePath", path);
        val.put("fileName", selectFileName);
        val.put("answerId", answerId);
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.SEND_SELECT_FILEPATH.getType());
        message.put("value", val);
        sendChatMessage(JSON.toJSONString(message), false, false);
    }

    private void openWebPageOnEditor(String val) {
        // The value must be a JSON object with url and title. Every slash is removed from the
        // title to build the file name, so it cannot point into a subdirectory.
        Map<String, Object> content = JSONObject.parseObject(val, Map.class);
        String url = (String)content.get("url");
        String title = (String)content.get("title");
        final JBCefBrowser browser = JBCefBrowser.createBuilder()
            .setOffScreenRendering(false).setClient(JBCefApp.getInstance().createClient()).setUrl(url).createBrowser();
        WriteCommandAction.runWriteCommandAction(null, () -> {
            VirtualFile parent = null;
            LocalFileSystem lfs = LocalFileSystem.getInstance();
            // The temp directory under the project base is used when it exists. Otherwise a
            // codemate directory is created under .idea.
            parent = lfs.findFileByPath(myProject.getBasePath() + ProjectStateListener.TEMP_PATH);

            VirtualFile tempFile = null;
            try {
                if (parent == null) {
                    parent = lfs.findFileByPath(myProject.getBasePath() + "/.idea");
                    parent = parent.createChildDirectory(myProject, "codemate");
                }
                tempFile = parent.createChildData(myProject, title.replace("/", "") + ".html");
            } catch (IOException e) {
                log.error("createChildData error: {}", e.getMessage());
            }
            if (tempFile == null) {
                log.error("createChildData error: tempFile is null");
                return;
            }
            // The file is closed before it is opened, so the tab is reopened and the browser below
            // is attached to the newly selected editor.
            FileEditorManager.getInstance(myProject).closeFile(tempFile);
            FileEditorManager.getInstance(myProject).openTextEditor(new OpenFileDescriptor(myProject, tempFile), false);
            Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
            // On every resize, the browser width is set to the editor's visible width and its
            // preferred height is kept.
            editor.getContentComponent().getParent().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    UIUtil.invokeLaterIfNeeded(() -> {
                        int width = editor.getScrollingModel().getVisibleArea().width;
                        browser.getComponent()
                            .setPreferredSize(new Dimension(width, browser.getComponent().getPreferredSize().height));
                        browser.getComponent().updateUI();
                    });
                }
            });
            editor.getContentComponent().getParent().add(browser.getComponent());
        });
    }

    /**
     * 在某些模式下需要修改当前的chatId
     *
     * @param menuTask 菜单任务类型
     * @param agentId  智能体id
     * @return 是否需要刷新chatId
     */
    public boolean shouldRefreshChatId(String menuTask, String agentId) {
        // The chat id is refreshed only for tasks other than CHAT and SUMMARIZE, and only when the
        // agent does not opt out.
        return !MenuTaskEnum.CHAT.getType().equals(menuTask)
            && !MenuTaskEnum.SUMMARIZE.getType().equals(menuTask)
            && !AgentUtil.notRefreshChatId(myProject, agentId);
    }

    private QuestionBodyData getChatBody(String chatId, Map<String, Object> parameters,
        Map<String, Object> extraParams, String menuTask, String query, boolean hasGlobalContext) {
        Object attemptObj = parameters.get("attempt");
        // Any attempt value that is not an Integer, including a missing one, becomes 1.
        int attempt = attemptObj instanceof Integer ? (int)attemptObj : 1;

        // 保存 body
        QuestionBodyData questionBodyData = QuestionBodyData.builder()
            .chatId(chatId)
            .parentMessageId(parameters.get("parentMessageId") == null ? null: parameters.get("parentMessageId").toString())
            .client("IDE").task(menuTask).attempt(attempt)
            .userId(LoginService.getInstance().getId()).triggerMode("editorChat")
            .confidential((Boolean)parameters.get("is_confidential"))
            .taskParameters(extraParams)
            .build();

        // 前端未传递agentId时沿用之前的值，工作区智能体不设置agentId
        String currentAgentId = String.valueOf(parameters.get("agentId"));
        myAgentId = currentAgentId.isEmpty() ? myAgentId : currentAgentId;
        // The workspace agent sends no agentId. Every other agent sends the stored myAgentId.
        if (!AgentType.WORKSPACE.getType().equals(myAgentId)) {
            questionBodyData.setAgentId(myAgentId);
        }

        // 保存 body：模型id
        Object modelIdObj = parameters.get("modelId");
        // The model id is set only when it is a non-empty String.
        if (modelIdObj instanceof String && ObjectUtils.isNotEmpty(modelIdObj)) {
            questionBodyData.setModelId((String)modelIdObj);
        }

        // 保存kia密态相关参数
        setConfidential(extraParams, questionBodyData);

        // 保存body：消息数组
        if (jsonObjectFromWebview != null) {
            try {
                // A plain string value becomes a one-element messages array of type text. An array
                // value is resolved into contexts. If it yields none and there is no global
                // context, the raw query is sent as the question instead. If there is global
                // context but no contents, neither field is set.
                if (jsonObjectFromWebview.get("value") instanceof String) {
                    JSONArray array = new JSONArray();
                    JSONObject text = new JSONObject();
                    text.put("type", "text");
                    text.put("content", jsonObjectFromWebview.get("value").toString());
                    array.add(text);
                    questionBodyData.setMessages(array);
                } else {
                    JSONArray value = jsonObjectFromWebview.getJSONArray("value");
                    JSONArray contents = (JSONArray) ChatMessageUtil.getContexts(
                        myProject, value, false, currentAgentId).getSecond();
                    if (contents.isEmpty() && !hasGlobalContext) {
                        questionBodyData.setQuestion(query);
                    } else if (!contents.isEmpty()) {
                        questionBodyData.setMessages(contents);
                    }
                }
            } catch (Exception e) {
                // On any failure, this falls back to the raw query, unless global context already
                // supplies the content.
                if (!hasGlobalContext) {
                    questionBodyData.setQuestion(query);
                }
            }
        }
        // 设置扩展参数
        ChatMessageUtil.setExtensionParams(questionBodyData, parameters, myProject);
        // Runs after the extension parameters, so the agent service sees and may change the final
        // body.
        AgentService.getInstance(myProject).setRequestBody(questionBodyData, query, myAgentId);

        return questionBodyData;
    }

    /**
     * 设置kia仓库类型密态传输参数
     *
     * @param extraParams      任务参数
     * @param questionBodyData 请求体
     */
    private void setConfidential(Map<String, Object> extraParams, QuestionBodyData questionBodyData) {
        // Only contexts with a path or a symbol_path are checked, and path wins over symbol_path.
        // A folder gets a trailing slash: a base of /w and a folder path of src becomes /w/src/.
        // The loop stops at the first kia repo hit, and confidential is only ever set to true. The
        // dotting flag is written only when contexts is non-empty, and it holds the result of the
        // last path checked.
        boolean kiaRepoCheck = false;
        // 校验密态传输结果
        if (!ObjectUtils.isEmpty(extraParams.get("contexts"))) {
            JSONArray jsonArray = (JSONArray)JSONArray.toJSON(extraParams.get("contexts"));
            for (Object o : jsonArray) {
                JSONObject json = (JSONObject)JSONObject.toJSON(o);
                if (ObjectUtils.isEmpty(json.get("path")) && ObjectUtils.isEmpty(json.get("symbol_path"))) {
                    continue;
                }
                String path = myProject.getBasePath() + "/"
                    + (ObjectUtils.isEmpty(json.get("path")) ? json.get("symbol_path").toString() : json.get("path").toString());
                // Every context with a path must also carry a type.
                String type = json.get("type").toString();
                if (type.equals("folder")) {
                    path += "/";
                }
                kiaRepoCheck = ChatMessageUtil.kiaRepoCheck(myProject, path);
                if (kiaRepoCheck) {
                    questionBodyData.setConfidential(kiaRepoCheck);
                    break;
                }
            }
            DottingService.getInstance(myProject).setIsKiaRepo(kiaRepoCheck);
        }
    }

    /**
     * 获取模型服务的返回内容并保存为参数
     *
     * @param query  请求问题，编辑器中选择的内容
     * @param chatId 请求id
     * @param extraParams  交互传递的参数
     */
    private void getAnswer(@NotNull String query, @NotNull String chatId, @NotNull Map<String, Object> extraParams) {
        String menuTask = (String)extraParams.get("menuTask");
        // Login is checked before anything else. Without it, only a notification is shown and no
        // request is built.
        if (!LoginService.getInstance().checkLogin(myProject)) {
            log.info("get answer need to login");
            notificationErrorMessage(null, ChatI18nBundle.message("login.required"), query, true, menuTask);
            return;
        }
        // extraParams must contain inline; its text is read as a boolean.
        boolean inline = Boolean.parseBoolean(extraParams.get("inline").toString());

        String language = extraParams.get("language") == null ? "" : extraParams.get("language").toString();
        // Mock class definitions are added only for UT_HARMONY on C or C++ code.
        if (MenuTaskEnum.UT_HARMONY.getType().equals(menuTask) && ("cpp".equals(language) || "c".equals(language))) {
            setMockClassDefinitions(query, extraParams);
        }

        // 开启工作区时根据智能体识别菜单任务类型
        if (VersionUtil.enableWorkspace()) {
            String agentId = (String)extraParams.get("agentId");
            menuTask = WorkspaceChatUtil.getWorkspaceMenuTask(extraParams, agentId, query);
            // The derived task is written back into extraParams, so getParameters and getChatBody
            // both see the workspace task.
            extraParams.put("menuTask", menuTask);
        }

        // 获取任务参数并设置全局上下文
        Map<String, Object> taskParameters = ChatMessageUtil.getParameters(extraParams, query, myProject, inline, jsonObjectFromWebview);
        // Global context must be resolved before the body is built, because getChatBody uses it to
        // decide whether to fall back to the raw query.
        boolean hasGlobalContext = ChatMessageUtil.setGlobalContextList(myProject, jsonObjectFromWebview, taskParameters);

        // 保存body
        QuestionBodyData questionBodyData = getChatBody(chatId, extraParams, taskParameters, menuTask, query, hasGlobalContext);
        // 保存body：截断超限的question
        TruncateUtil.truncate(questionBodyData, myProject);

        // 发送请求生成回答
        ChatMessageService.getInstance().generateAnswer(myProject, query, questionBodyData.getTask(), myAgentId,
            taskParameters, questionBodyData, inline);
        // The stored agent id is reset only after the request has been handed to the service.
        resetMyAgentId();
    }
}
