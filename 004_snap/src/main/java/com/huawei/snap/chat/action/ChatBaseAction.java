/*
 * Base for editor menu actions that pass code to the chat tool window. Subclasses read code
 * through getSelectText or getContextTextDetail. They build server payloads with getServerMessage
 * and the task-parameter helpers, then call a sendPromptMessage overload. Each overload checks its
 * input on the calling thread and defers the rest to the UI thread. There it opens the chat, fills
 * a display message and a server message, and either sends both at once or stores them in the
 * ChatMessageManager until the chat has initialised. update and beforeActionPerformedUpdate share
 * the availability state from ChatAvaliableUtil.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ChatBaseAction extends MyAnAction {
    public ChatBaseAction(String text) {
        super(text);
    }

    /**
     * Acts only for a disabled action, because an enabled one returns at once. SUPPORTED also
     * returns without a notice. For WAIT_CHAT_INIT the tool window is opened first, and in that
     * case and every other case the user then gets an info notification carrying the availability
     * description.
     */
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        if (e.getPresentation().isEnabled()) {
            return;
        }

        ChatActionAvailableEnum available = ChatAvaliableUtil.getAvailable(e);

        switch(available) {
            case SUPPORTED:
                return;
            case WAIT_CHAT_INIT:
                ChatMessageUtil.showChatToolWindow(e.getProject());
                break;
            default:
                // Do nothing with default
                break;
        }

        NotificationUtil.info(e.getProject(),
                PluginInfoUtils.getPluginName(),
                ChatAvaliableUtil.getAvailable(e).getDescription(),
                null);
    }

    /**
     * Builds the server message from the current chat state.
     */
    public static Map<String, Object> getServerMessage(@NotNull Project project) {
        // The model last picked in the chat is the fallback modelId on both paths below. For
        // example, outside the webview the result is just {modelId: lastModelId}.
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        Map<String, Object> message = new HashMap<>();
        String lastModelId = ChatMessageManager.getInstance(project).getCurrentSelectModelId();
        // Not entered from the webview: only the last selected model is sent
        if (!chatMessageManager.isEnterFromWebView()) {
            message.put("modelId", lastModelId);
            return message;
        }

        JSONObject jsonObjectFromWebview = chatMessageManager.getJsonObjectFromWebview();

        // Entered from the webview but no JSON is stored: the map stays empty, so not even a
        // modelId is sent.
        if (jsonObjectFromWebview == null) {
            return message;
        }

        // Values from the webview take precedence over the last selected model
        JSONArray question = chatMessageManager.getQuestion();
        // Each of value, moduleInfo and taskSource is added only when present and non-empty, so
        // readers of this map must treat them as optional keys.
        if (question != null && !question.isEmpty()) {
            message.put("value", question);
        }
        JSONObject moduleInfo = chatMessageManager.getModuleInfo();
        if (moduleInfo != null && !moduleInfo.isEmpty()) {
            message.put("moduleInfo", moduleInfo);
        }
        // A null, empty or whitespace-only webview model id falls back to the last selected model,
        // so modelId is always set once this point is reached.
        String modelId = chatMessageManager.getMyModelId();
        if (StringUtils.isNotBlank(modelId)) {
            message.put("modelId", modelId);
        } else {
            message.put("modelId", lastModelId);
        }
        String taskSource = chatMessageManager.getMyTaskSource();
        if (StringUtils.isNotBlank(taskSource)) {
            message.put("taskSource", taskSource);
        }

        return message;
    }

    /**
     * Builds the task parameters holding the file context.
     */
    public static Map<String, Object> getTaskParameters(@NotNull Project project, @NotNull TextDetail textDetail) {
        // Returns a one-entry map whose contexts array holds only the file context.
        JSONArray contexts = getContexts(project, textDetail);
        return new HashMap<String, Object>(1) {{
            put("contexts", contexts);
        }};
    }

    /**
     * Builds the task parameters holding the file context and the codebase search context.
     */
    public static Map<String, Object> getTaskParametersWithCodebase(@NotNull Project project,
                                                                    @NotNull TextDetail textDetail) {
        JSONArray contexts = getContexts(project, textDetail);
        // The codebase search result is appended only when it is neither null nor empty, so
        // contexts holds one or two entries, always with the file context first.
        JSONObject codebaseContext = CodeBaseService.getInstance().codebaseSearchContext(project);
        if (!ObjectUtils.isEmpty(codebaseContext)) {
            contexts.add(codebaseContext);
        }
        return new HashMap<String, Object>(1) {{
            put("contexts", contexts);
        }};
    }

    /**
     * Describes the selection as a file context object: short name, project-relative path, a line
     * range shifted by one and the full selected text.
     */
    private static JSONArray getContexts(@NotNull Project project, @NotNull TextDetail textDetail) {
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "file");
        fileContext.put("is_from_messages", false);
        // The name is the segment after the last '/'. For example, 'src/a/Foo.java' gives
        // 'Foo.java', and a path without '/' is used whole.
        String[] paths = textDetail.getPosition().getFilePath().split("/");
        fileContext.put("name", paths[paths.length-1]);
        fileContext.put("path", FileUtil.getRelativeFilePath(textDetail.getPosition().getFilePath(), project));
        fileContext.put("in_workspace", true);
        JSONObject lineRange = new JSONObject();
        // Stored lines are shifted up by one, so a start of 0 and an end of 4 are sent as 1 and 5.
        lineRange.put("start", textDetail.getPosition().getStartLine() + 1);
        lineRange.put("end", textDetail.getPosition().getEndLine() + 1);
        fileContext.put("line_range", lineRange);
        fileContext.put("content", textDetail.getCompleteText());
        return new JSONArray(1) {{
            add(fileContext);
        }};
    }

    /**
     * Sends a menu task to the chat.
     *
     * @param event         actionEvent
     * @param selectText    selected text
     * @param taskEnum      task type
     * @param chatMessage   message shown in the chat
     * @param serverMessage message sent to the server
     */
    public static void sendPromptMessage(@NotNull AnActionEvent event, @Nullable String selectText,
                                         MenuTaskEnum taskEnum, @Nullable ChatMessage chatMessage,
                                         @Nullable ChatMessage serverMessage) {
        // Only converts the enum to its type string; all behaviour lives in the String overload.
        sendPromptMessage(event, selectText, taskEnum.getType(), chatMessage, serverMessage);
    }

    /**
     * Sends a menu task to the chat.
     *
     * @param event         actionEvent
     * @param selectText    selected text
     * @param task          task type
     * @param chatMessage   message shown in the chat
     * @param serverMessage message sent to the server
     */
    public static void sendPromptMessage(@NotNull AnActionEvent event, @Nullable String selectText, String task,
                                         @Nullable ChatMessage chatMessage, @Nullable ChatMessage serverMessage) {
        Project project = event.getProject();

        // An invalid project, blank text or text flagged by the length check ends here, before any
        // message is built or queued.
        if (!validateSelectText(selectText, project)) {
            return;
        }

        // Callers may pass prebuilt messages to carry extra fields such as an agent id; a null
        // argument gets a fresh empty message.
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        if (serverMessage == null) {
            serverMessage = new ChatMessage();
        }

        // Effectively final copies so that the deferred lambda can capture them.
        ChatMessage finalChatMessage = chatMessage;
        ChatMessage finalMessage = serverMessage;
        // Language and file path are read here from the event and project, before the deferred
        // block runs.
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // The rest runs later on the UI thread, so this method returns before anything is shown or
        // sent.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

            finalChatMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            finalChatMessage.setValue(selectText);
            finalChatMessage.setMenuTask(task);
            finalChatMessage.setLanguage(language);
            finalChatMessage.setSlash(chatMessageManager.isSlash());
            // The display message copies the agent id from the server message, so both refer to
            // the same agent.
            finalChatMessage.setAgentId(finalMessage.getAgentId());

            finalMessage.setType(ChatMessageGetType.ADD_QUESTION.getType());
            finalMessage.setValue(selectText);
            finalMessage.setReAnswer(false);
            finalMessage.setMenuTask(task);
            finalMessage.setLanguage(language);
            finalMessage.setMessage(selectText);
            // True only when the task string equals the UT type.
            finalMessage.setUtSingleClick(MenuTaskEnum.UT.getType().equals(task));
            finalMessage.setConfidential(ChatMessageUtil.kiaRepoCheck(project, filePath));

            // Send now if the chat is ready, otherwise keep the messages until it is
            if (chatMessageManager.isInit()) {
                // Module info is attached only on the immediate path; the pair stored by
                // setMessages carries none from here.
                finalMessage.setModuleInfo(chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(finalChatMessage), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(finalMessage));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(finalChatMessage), JSON.toJSONString(finalMessage));
            }

            // The slash flag is reset after every send so the next menu action does not inherit it.
            // The webview JSON is left in place: the answer is built from it on the chat's own
            // thread after this returns, and the next question sets its own.
            chatMessageManager.setSlash(false);
        });
    }

    /**
     * Sends a menu task to the chat.
     *
     * @param event         actionEvent
     * @param task          task type
     * @param serverMessage message sent to the server
     */
    public static void sendPromptMessage(@NotNull AnActionEvent event, @Nullable TextDetail textDetail,
                                         MenuTaskEnum task, @Nullable ChatMessage chatMessage, @NotNull Map<String, Object> serverMessage) {
        // Map variant fed by getServerMessage or the task-parameter maps. The caller's map is
        // edited in place and then serialised, so the caller sees the added keys. A null project
        // ends here, before any selection check.
        Project project = event.getProject();

        if (project == null) {
            return;
        }

        // CODE_COMMENT, EXPLAIN and CODE_OPTIMIZE go on even with blank or long text. For other
        // tasks only a non-null textDetail is checked, so a null textDetail always passes.
        if (task == MenuTaskEnum.CODE_COMMENT || task == MenuTaskEnum.EXPLAIN || task == MenuTaskEnum.CODE_OPTIMIZE) {
            // These tasks skip the selection check
        } else if (textDetail != null && !validateSelectText(textDetail.getCompleteText(), project)) {
            return;
        }

        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }

        if (MenuTaskEnum.UT.equals(task)){
            // For UT the event is used here, before deferral, to add further fields to the server
            // map.
            ChatAvaliableUtil.setMasterBody(serverMessage,event);
        }

        ChatMessage finalChatMessage = chatMessage;
        Map<String, Object> finalMessage = serverMessage;
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

            finalChatMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            finalChatMessage.setMenuTask(task.getType());
            finalChatMessage.setLanguage(language);
            finalChatMessage.setSlash(chatMessageManager.isSlash());
            // The agent id comes from the map's agentId key; an absent key gives null.
            finalChatMessage.setAgentId((String) finalMessage.get("agentId"));
            finalChatMessage.setModuleInfo(chatMessageManager.getModuleInfo());
            // Unlike the String overload, module info and the webview question are also copied
            // onto the display message.
            finalChatMessage.setQuestion(chatMessageManager.getQuestion());

            if (textDetail != null) {
                TextPosition textPosition = textDetail.getPosition();
                finalChatMessage.setFilePath(FileUtil.getRelativeFilePath(textPosition.getFilePath(), project));
                finalChatMessage.setAbsolutePath(textPosition.getFilePathUrl());
                finalChatMessage.setValue(textDetail.getCompleteText());
                finalChatMessage.setStartLine(textPosition.getStartLine() + 1);
                finalChatMessage.setEndLine(textPosition.getEndLine() + 1);
                // A value already in the map, such as the webview question put there by
                // getServerMessage, is kept. The selected text fills value only when the key is
                // missing.
                if (!serverMessage.containsKey("value")) {
                    serverMessage.put("value", textDetail.getCompleteText());
                }
            }

            finalMessage.put("type", ChatMessageGetType.ADD_QUESTION.getType());
            finalMessage.put("reAnswer", false);
            finalMessage.put("menuTask", task.getType());
            finalMessage.put("language", language);
            finalMessage.put("utSingleClick", MenuTaskEnum.UT.equals(task));
            // Stored under the is_confidential key, while the String overload sets it through a
            // ChatMessage setter.
            finalMessage.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));

            // Send now if the chat is ready, otherwise keep the messages until it is
            if (chatMessageManager.isInit()) {
                finalMessage.put("moduleInfo", chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(finalChatMessage), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(finalMessage));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(finalChatMessage), JSON.toJSONString(finalMessage));
            }

            // Reset after every send, as in the String overload.
            chatMessageManager.setSlash(false);
        });
    }

    /**
     * Used by both send paths. Returns false for an invalid project, for null, empty or
     * whitespace-only text, and when validateTextLength flags the text against
     * MAX_SENDMESSAGE_LENGTH; otherwise it returns true.
     */
    public static boolean validateSelectText(@Nullable String selectText, Project project) {
        if(ProjectUtils.isInvalidProject(project) || StringUtil.isEmptyOrSpaces(selectText)) {
            return false;
        }

        boolean isTooLong = ChatMessageUtil.validateTextLength(project, selectText, ConstantUtil.MAX_SENDMESSAGE_LENGTH);
        return !isTooLong;
    }

    /**
     * Gets the text selected in the editor.
     *
     * @return the selected text
     */
    protected String getSelectText(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return "";
        }

        Editor editor = event.getData(PlatformDataKeys.EDITOR);
        if (editor == null) {
            // Fall back to the selected text editor of the project
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return "";
            }
        }
        SelectionModel model = editor.getSelectionModel();
        // Returns the platform's selected text, which can be null when nothing is selected, unlike
        // the empty string returned above.
        return model.getSelectedText();
    }

    /**
     * Gets the selected code of the editor, preferring the preview text detail.
     *
     * @return the selected text detail
     */
    @Nullable
    protected TextDetail getContextTextDetail(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return null;
        }

        // A preview text detail held by the chat manager wins over the editor, even when the
        // editor selection differs.
        TextDetail textDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (textDetail != null) {
            return textDetail;
        }

        // Unlike getSelectText, this method does not consult the event's own editor.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        if (editor == null) {
            return null;
        }

        return SelectUtil.getSelectedTextDetail(editor);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();

        // Hidden in the project view popup
        if ("ProjectViewPopup".equals(e.getPlace())) {
            presentation.setVisible(false);
            return;
        }

        Project project = e.getProject();
        if (project == null) {
            presentation.setEnabled(false);
            return;
        }

        // Enabled when entered from the webview or when the availability is SUPPORTED or
        // WAIT_CHAT_INIT. Any other state disables the action, which is the case
        // beforeActionPerformedUpdate reports.
        presentation.setEnabled(ChatMessageManager.getInstance(project).isEnterFromWebView()
                || ChatActionAvailableEnum.SUPPORTED.equals(ChatAvaliableUtil.getAvailable(e))
                || ChatActionAvailableEnum.WAIT_CHAT_INIT.equals(ChatAvaliableUtil.getAvailable(e)));

    }
}
