package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.diff.DiffTool;
import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.diff.util.GeneratedFileUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.prompt.PromptService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.snap.chat.action.InlineChatQuestionAction;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.WidgetMessageCodeEnum;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.TimeoutUtil;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);
    private ShowComplainInterfaceDialog showComplainInterfaceDialog;

    private Project myProject;

    private ChatToolLocalWindowPanel chatToolWindowPanel;

    private String myChatId;

    private ShowWebDialog showWebDialog;
    private ExecutorService executorService;

    // Adds generated mock class definitions for the interface definitions found in the value map
    private void setMockClassDefinitions(@NotNull String text, @NotNull Map<String, Object> valueMap) {
        // Only String entries of interface_definitions are kept. If the key is missing, is not a
        // list or has no strings, valueMap is left unchanged; otherwise it gains
        // mock_class_definitions.
        Object mockClassDefinitions = valueMap.get("interface_definitions");
        if (mockClassDefinitions instanceof List) {
            List<String> mockClassDefinitionsList = ((List<?>) mockClassDefinitions).stream()
                    .filter(v -> v instanceof String)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(mockClassDefinitionsList)) {
                valueMap.put("mock_class_definitions",
                        CppUTGenerate.getMockClassDefinitions(myProject, mockClassDefinitionsList, text));
            }
        }
    }

    /**
     * Logs out first, so the login below always starts from a logged-out state. In the POC version
     * the user name is taken from the webview message; otherwise the login dialog is shown.
     */
    private void login(String messageValue) {
        LoginStatusChangedHandler.logoutWithSendMessage();
        if (VersionUtil.isPoc()) {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String userName = jsonObject.getString("userName");
            LoginService.getInstance().login(myProject, userName);
        } else {
            LoginService.getInstance().showLoginDialog(myProject);
        }
        if (!LoginService.getInstance().getServiceStatement()) {
            LoginService.getInstance().setServiceStatement(true);
        }
    }

    private void logout() {
        LoginStatusChangedHandler.logoutWithSendMessage();
    }

    private boolean init = false;

    /**
     * Runs at most once per manager; the init flag makes later load-complete events no-ops. The
     * login status is sent only when already logged in.
     */
    private void sendWebLoadCompleteMessage() {
        if (init) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(ChatMessagePostType.PLUGIN_LOAD_COMPLETE.getType());
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(message), false, false);
        if (LoginService.getInstance().isLogin()) {
            sendLoginStatusMessage();
        }
        setInit(true);

        if (ChatMessageUtil.useLoadingBySwing()) {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (chatToolWindowPanel != null) {
                    chatToolWindowPanel.showChatPanel();
                }
            });
        }

        // The first-install tip is shown once; clearing the persisted flag keeps it from appearing
        // again.
        if (CodeElfPersistentState.getInstance().isFirstInstallationV5) {
            NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.exception.display.tip"),
                    null);
            CodeElfPersistentState.getInstance().isFirstInstallationV5 = false;
        }

        // 添加JDK升级提示面板
        ToolWindowUtils.addJdkUpgradePanelToToolWindow(myProject);

        // 返回版本首页面
        if (VersionUtil.isInternal()) {
            ChatMessageUtil.returnReleaseNoteDetail(myProject);
        }
    }

    private void onWebDestroy() {
        UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
    }

    private void sendLoginStatusMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_LOGIN_STATUS.getType());
        // Locale.ROOT keeps the lowercase value the same under any default locale.
        chatMessage.setValue(PluginStatus.LOGIN.name().toLowerCase(Locale.ROOT));
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * Only one complaint dialog exists at a time. A request that arrives while it is showing is
     * dropped.
     */
    private void showComplainInterfaceDialog(String message) {
        log.debug("Complain interface message form webview is:{}", message);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (showComplainInterfaceDialog == null || !showComplainInterfaceDialog.isShowing()) {
                showComplainInterfaceDialog = new ShowComplainInterfaceDialog(myProject, message);
                showComplainInterfaceDialog.setModal(true);
                showComplainInterfaceDialog.show();
            }
        });
    }

    private void input(String value) {
        InlineChatService.getInstance(myProject).setLastInput(value);
    }

    private void updateWebStatus(String status) {
        InlineChatService.getInstance(myProject).setLastWebStatus(status);
    }

    private void heightChanged(int height) {
        InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
        Rectangle bounds = inlineChatService.getPanel().getComponent().getBounds();
        // The 20 extra pixels are added on top of the height the webview reports. The bounds are
        // read on the calling thread but applied on the EDT. The inlay is then updated so the
        // editor lays out again around the new panel size.
        bounds.height = height + 20;
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    inlineChatService.getPanel().getComponent().setBounds(bounds);
                    Editor editor = inlineChatService.getPanel().getEditor();
                    if (editor != null) {
                        Optional<Inlay<?>> mayBeInlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
                        mayBeInlay.ifPresent(Inlay::update);
                    }
                });
    }

    private void exit() {
        ActionUtil.executeInlineChatAction("code.chat.inline.close");
    }

    private void showNotImplementedAsync() {
        executorService.submit(
                () -> {
                    // The 3 second wait runs on the executor, not on the UI thread.
                    TimeoutUtil.sleep(3000);
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    InlineChatHTMLPanel panel = inlineChatService.getPanel();
                    panel.showResults();
                });
    }

    public static void showNotImplemented(Project project) {
        NotificationUtil.error(project, PluginInfoUtils.getPluginName(), "Not implemented yet", null);
    }

    /**
     * Moves the selected regenerate by direction and clamps it to the list. When clamping was
     * needed, the pagination and the text are left as they were. For example, with 3 entries at
     * index 2 and direction +1, the index becomes 3, is reset to 2, and nothing else changes.
     */
    private void paginate(int direction) {
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    inlineChatService.setSelectedRegenIndex(inlineChatService.getSelectedRegenIndex() + direction);
                    if (inlineChatService.getSelectedRegenIndex() < 0) {
                        inlineChatService.setSelectedRegenIndex(0);
                        return;
                    }
                    // With an empty list, size() - 1 is -1, so any index of 0 or more is set to -1
                    // and the method returns before get() is reached.
                    if (inlineChatService.getSelectedRegenIndex() > inlineChatService.getRegenerates().size() - 1) {
                        inlineChatService.setSelectedRegenIndex(inlineChatService.getRegenerates().size() - 1);
                        return;
                    }

                    inlineChatService.getPanel()
                            .updatePagination(true, inlineChatService.getRegenerates().size(),
                                    inlineChatService.getSelectedRegenIndex());
                    String text = inlineChatService.getRegenerates().get(inlineChatService.getSelectedRegenIndex());
                    inlineChatService.resetSelectedText(text, myProject);
                    inlineChatService.setLastTextToInsert(text);
                });
    }

    /**
     * Only a response containing a fenced code block is inserted; any other text is shown as an
     * error notification. The panel switches to its results view in both cases.
     */
    public static void handleInlineChatResponse(String textToInsert, Project project) {
        InlineChatService inlineChatService = InlineChatService.getInstance(project);

        textToInsert = textToInsert.trim();

        if (textToInsert.contains("```")) {
            textToInsert = PostProcessUtils.getCodeBlockFromMd(textToInsert);
            if (textToInsert.isEmpty()) {
                NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("code.generation.notification.title"), null);
            }

            inlineChatService.checkResponseCode(textToInsert, project);

            // The lambda below needs an effectively final copy of the reassigned parameter.
            String finalTextToInsert = textToInsert;
            ApplicationManager.getApplication().invokeLater(
                    () -> {
                        inlineChatService.setLastTextToInsert(finalTextToInsert);
                        if (VersionUtil.isRegeneratePaginationEnabled()) {
                            // On a reanswer, a new distinct answer is appended and selected. A
                            // duplicate answer leaves the list and the pagination unchanged. A
                            // fresh question resets the list to just this answer, with index -1.
                            if (InlineChatQuestionAction.getReanswer()) {
                                if (!inlineChatService.getRegenerates().contains(finalTextToInsert)) {
                                    inlineChatService.getRegenerates().add(finalTextToInsert);
                                    inlineChatService.setSelectedRegenIndex(
                                            inlineChatService.getRegenerates().size() - 1);
                                    inlineChatService.getPanel()
                                            .updatePagination(true, inlineChatService.getRegenerates().size(),
                                                    inlineChatService.getSelectedRegenIndex());
                                }
                            } else {
                                inlineChatService.getRegenerates().clear();
                                inlineChatService.setSelectedRegenIndex(-1);
                                inlineChatService.getRegenerates().add(finalTextToInsert);
                            }
                        }
                        InlineChatHtml.insertTextFormatted(finalTextToInsert, project);
                    });

        } else {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(), textToInsert, null);
        }
        InlineChatHTMLPanel panel = inlineChatService.getPanel();
        panel.showResults();
    }

    private void regenerateInline() {
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
                    inlineChatService.resetSelectedText(inlineChatService.getInitialText().getCompleteText(),
                            myProject);
                    submit(true, null);
                });
    }

    /**
     * While an answer is still running, the new request is refused and the webview gets
     * abortFinish. Otherwise the static reanswer flag and message are set before the action runs,
     * because the action reads them.
     */
    private void submit(boolean reanswer, String messageJSON) {
        if (!isDone()) {
            InlineChatService.getInstance(myProject).getPanel().postMessage("abortFinish");
            NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.wait.chat.end"), null);
        } else {
            InlineChatQuestionAction.setReanswer(reanswer);
            InlineChatQuestionAction.setMessageJSON(messageJSON);
            ActionUtil.executeInlineChatAction("code.chat.inline.question");
        }
    }

    private String answerId;

    private void vote(JSONObject jsonObjectMessage) {
        voteForInlineChat(myProject, answerId, jsonObjectMessage);
        InlineChatHTMLPanel panel = InlineChatService.getInstance(myProject).getPanel();
        // The webview receives the vote value so it can switch the icon to match.
        panel.postMessage("changeVoteIcon", jsonObjectMessage.getString("value"));
    }

    private void accept() {
        ActionUtil.executeInlineChatAction("code.chat.inline.accept");
    }

    /**
     * Only a manual stop ends the answer in the chat service. The webview always gets abortFinish,
     * so its UI leaves the generating state either way.
     */
    private void abortGeneration(boolean isManuallyTrigger) {
        if (isManuallyTrigger) {
            ChatMessageService.getInstance().stopAnswer(myProject, true);
        }
        InlineChatHTMLPanel panel = InlineChatService.getInstance(myProject).getPanel();
        panel.postMessage("abortFinish");
    }

    /**
     * Saves one generated file per code candidate. The loop index becomes the file index, and
     * openDiffView must be called with that same index to find the file. Nothing is saved when
     * there is no preview text.
     */
    private void generateDiffFiles(String requestId, List<String> codeArray) {
        TextDetail textDetail = getPreviewTextDetail();
        if (textDetail == null) {
            log.error("Diff View: previewTextDetail not found");
            return;
        }

        TextPosition textPosition = textDetail.getPosition();

        for (int i = 0; i < codeArray.size(); i++) {
            GeneratedFile generatedFile = new GeneratedFile(requestId, i,
                    textPosition, textDetail.getCompleteText(), codeArray.get(i));
            GeneratedFileUtil.save(generatedFile);
        }
    }

    private void openDiffView(String requestId, int index, String sourceFilePath) {
        if (StringUtils.isBlank(sourceFilePath)) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        String generatedFilePath = GeneratedFileUtil.getGeneratedFilePath(requestId, index, sourceFilePath);
        // refreshAndFindFileByPath makes the VFS pick up files just written to disk, such as the
        // generated file. A cached lookup could miss them.
        VirtualFile src = LocalFileSystem.getInstance().refreshAndFindFileByPath(sourceFilePath);
        VirtualFile dest = LocalFileSystem.getInstance().refreshAndFindFileByPath(generatedFilePath);

        if (src == null || dest == null) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        DiffTool.asyncShowDiff(myProject, src, dest);
    }

    /**
     * Never returns null, and only fills fields that are blank. A blank input takes the non-blank
     * "question" from the JSON body or else ""; a blank inputParameter takes the raw body or else
     * "".
     */
    @NotNull
    private static DotEntity transformCollection(DotEntity collectionData, String body) {
        if (collectionData == null) {
            return new DotEntity();
        }
        String input = collectionData.getInput();
        if (StringUtils.isBlank(input)) {
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject != null && StringUtils.isNotBlank(jsonObject.getString("question"))) {
                collectionData.setInput(jsonObject.getString("question"));
            } else {
                collectionData.setInput("");
            }
        }
        String inputParameter = collectionData.getInputParameter();
        if (StringUtils.isBlank(inputParameter)) {
            collectionData.setInputParameter(StringUtils.isNotBlank(body) ? body : "");
        }

        return collectionData;
    }

    /**
     * Performs an HTTP request for a widget and posts the result to the webview as RETURN_REQUEST,
     * with value set to the JSON text of {id, data}; the same text is returned. On any failure,
     * nothing is posted and the exception text is returned instead.
     */
    public String sendWidgetRequest(String message) {
        try {
            log.debug("[sendWidgetRequest] message ==> {}", message);
            JSONObject messageObj = JSONObject.parseObject(message);
            JSONObject dataObject = messageObj.getJSONObject("data");
            String id = messageObj.getString("id");
            String requestUrl = dataObject.getString("url");
            String method = dataObject.getString("method");
            // A missing timeout becomes 0 and is passed through as is.
            int timeout = dataObject.getInteger("timeout") == null ? 0 : dataObject.getInteger("timeout");
            String uploadRequestStr = dataObject.getString("uploadRequest");
            // Boolean.valueOf is true only for "true" in any letter case, so any other non-blank
            // value means a normal request.
            Boolean isUpload = StringUtils.isNotBlank(uploadRequestStr)
                    ? Boolean.valueOf(uploadRequestStr) : false;
            Map<String, Object> headers = dataObject.getJSONObject("headers");
            Map<String, Object> params = dataObject.getJSONObject("params");
            String body = dataObject.getString("body");
            Optional<Object> response;
            if (isUpload) {
                JSONObject fileBody = dataObject.getJSONObject("fileBody");
                response = MateCodeRecommendService.sendUpLoadMessage(requestUrl,
                        fileBody == null ? "" : fileBody.toJSONString(), headers, timeout);
            } else {
                response = MateCodeRecommendService.sendHttpMessage(requestUrl, body == null ? "" : body, params,
                        headers, method, timeout);
            }

            JSONObject res = new JSONObject();
            res.put("id", id);
            // An empty Optional throws here and ends in the catch block.
            res.put("data", response.get());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_REQUEST.getType());
            jsonObject.put("value", res.toJSONString());

            log.debug("[sendWidgetRequest] res ==> {}", JSON.toJSONString(jsonObject, true));

            sendChatMessage(JSON.toJSONString(jsonObject), false, false);

            return JSON.toJSONString(res);
        } catch (Exception ex) {
            log.error("queryDepartmentCode error...", ex);
            return ex.toString();
        }
    }

    /**
     * The "message" field is read both as a string and as a JSON object. If it names an
     * extensionId whose plugin is missing or disabled, the widget gets EXTENSION_PLUGIN_NOT_FOUND
     * on both listener topics, and the message is not published. A message that is not a JSON
     * object only logs an error and is then published normally.
     */
    private void sendMessageToPlugin(JSONObject message) {
        String widgetId = message.getString("widgetId");
        String widgetMessage = message.getString("message");

        try {
            JSONObject messageObj = message.getJSONObject("message");
            if (messageObj != null) {
                String extensionIdFromMessage = messageObj.getString("extensionId");
                if (StringUtils.isNotBlank(extensionIdFromMessage)) {
                    IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(extensionIdFromMessage));
                    if (plugin == null || !plugin.isEnabled()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", ChatMessageGetType.WIDGET_EXCEPTION_MESSAGE.getType());
                        jsonObject.put("errorCode", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getCode());
                        jsonObject.put("errorMessage", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getMessage());
                        ExtensionListener extensionListener = myProject.getMessageBus()
                                .syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET);
                        extensionListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());

                        PromptProviderListener promptProviderListener = myProject.getMessageBus()
                                .syncPublisher(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET);
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString(), myProject);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("[sendMessageToPlugin] get extensionId error ==> {}", ex);
        }

        PromptService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
        ExtensionService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
    }

    private void setChatID(String chatId) {
        myChatId = chatId;
    }

    private void showWebDialog(String urlValue, String type) {
        SwingUtilities.invokeLater(() -> {
            // As with the complaint dialog, a second request while the dialog is showing is
            // dropped.
            if (showWebDialog == null || !showWebDialog.isShowing()) {
                showWebDialog = new ShowWebDialog(myProject, urlValue, type);
                showWebDialog.setModal(true);
                showWebDialog.show();
            }
        });
    }

    private void closeWebDialog() {
        SwingUtilities.invokeLater(() -> {
            if ((showWebDialog != null) && (showWebDialog.isShowing())) {
                showWebDialog.close(0);
            }
        });
    }

    private void showTextRequiredMessage(String message, boolean isNeedCheckLogin) {
        // When login is required but missing, the user gets the login prompt instead of the text
        // warning.
        if (isNeedCheckLogin && (!LoginService.getInstance().isLogin())) {
            NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("login.required"), null);
            LoginService.getInstance().checkLogin(myProject);
            return;
        }

        // A blank message falls back to the default "select text" warning.
        String msg = StringUtil.isEmptyOrSpaces(message) ? I18nBundle.message("select.text.required") : message;
        NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), msg, null);
    }
}
