/*
 * Turns code plus an error log into a chat debug question. actionPerformed takes the editor
 * selection, or else the event's context text. It wraps that text with its file path and line
 * range in a CodeDebugModel and passes it to the static sendDebugCodeMessage, which other callers
 * can also use with their own model. That method joins code and log into one shown text. Then, on
 * the UI thread, it builds a chat-display message and a server question that keeps code and log
 * apart, and either sends both or, when the chat is not yet initialized, parks both in the
 * ChatMessageManager.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Sends code with its error log to chat as a debug task (action id code.chat.debugcode): run on the
 * selection (or from the web view), by the gutter menu and by the debugger's exception inlay.
 */
public class DebugCodeAction extends ChatBaseAction {
    DebugCodeAction() {
        super(I18nBundle.message("debug.code.action.text"));
    }

    /**
     * Debugging is offered in the Java IDEs (the exception hook reads Java stack traces) and in CLion.
     */
    public static boolean isSupport() {
        return PluginInfoUtils.isIDEAVersion() || PluginInfoUtils.isCLionVersion();
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(event.getData(CommonDataKeys.EDITOR));
        if (textDetail == null) {
            // With no selection, the text comes from the event's context instead; if that is null
            // too, nothing is sent.
            textDetail = getContextTextDetail(event);
        }
        if (textDetail == null) {
            return;
        }
        TextPosition position = textDetail.getPosition();
        sendDebugCodeMessage(project, new CodeDebugModel(textDetail.getCompleteText(), "", textDetail.getLanguage(),
            false, FileUtil.getRelativeFilePath(position.getFilePath(), project), position.getStartLine() + 1,
            position.getEndLine() + 1, position.getFilePathUrl()));
    }

    /**
     * Shows the question in the chat and asks it, or keeps both messages until the chat is ready. The
     * error log goes to the server as debug_log.
     *
     * @param project project
     * @param codeDebugModel code and error log to debug
     */
    public static void sendDebugCodeMessage(@NotNull Project project, @NotNull CodeDebugModel codeDebugModel) {
        String code = StringUtils.defaultString(codeDebugModel.getDebugCode());
        String log = StringUtils.defaultString(codeDebugModel.getDebugLog());
        // Empty parts are left out of the shown text: code "a" with log "b" gives "a\nb", an empty
        // log gives just the code, and an empty code gives just the log.
        String value = log.isEmpty() ? code : code.isEmpty() ? log : code + "\n" + log;
        // When both parts are empty or whitespace only, no window is opened and nothing is queued.
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Deferred to the UI thread, since this step opens the chat tool window.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            chatMessage.setMenuTask(MenuTaskEnum.DEBUG.getType());
            chatMessage.setLanguage(codeDebugModel.getLanguage());
            chatMessage.setValue(value);
            chatMessage.setFilePath(codeDebugModel.getFilePath());
            chatMessage.setAbsolutePath(codeDebugModel.getAbsolutePath());
            chatMessage.setStartLine(codeDebugModel.getStartLine());
            chatMessage.setEndLine(codeDebugModel.getEndLine());

            Map<String, Object> serverMessage = new HashMap<>();
            serverMessage.put("type", ChatMessageGetType.ADD_QUESTION.getType());
            serverMessage.put("menuTask", MenuTaskEnum.DEBUG.getType());
            serverMessage.put("language", codeDebugModel.getLanguage());
            serverMessage.put("reAnswer", false);
            serverMessage.put("value", value);
            serverMessage.put("message", value);
            serverMessage.put("code", code);
            serverMessage.put("debug_log", log);
            serverMessage.put("sourceFilePath", codeDebugModel.getFilePath());

            // An initialized chat gets the display message first and then the question, with the
            // module info added. Otherwise both strings are stored for the chat to pick up later,
            // and moduleInfo is not added.
            if (chatMessageManager.isInit()) {
                serverMessage.put("moduleInfo", chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(serverMessage));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(chatMessage), JSON.toJSONString(serverMessage));
            }
        });
    }
}
