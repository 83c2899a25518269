package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Sends code with its error log to chat as a debug task (action id code.chat.debugcode): used by the
 * gutter menu and by the debugger's exception inlay.
 */
public final class DebugCodeAction {
    private DebugCodeAction() {
    }

    /**
     * Debugging is offered in the Java IDEs (the exception hook reads Java stack traces) and in CLion.
     */
    public static boolean isSupport() {
        return PluginInfoUtils.isIDEAVersion() || PluginInfoUtils.isCLionVersion();
    }

    /**
     * Shows the question in the chat and asks it, or keeps both messages until the chat is ready.
     *
     * @param project project
     * @param codeDebugModel code and error log to debug
     */
    public static void sendDebugCodeMessage(@NotNull Project project, @NotNull CodeDebugModel codeDebugModel) {
        String code = StringUtils.defaultString(codeDebugModel.getDebugCode());
        String log = StringUtils.defaultString(codeDebugModel.getDebugLog());
        String value = log.isEmpty() ? code : code + "\n" + log;
        if (StringUtils.isBlank(value)) {
            return;
        }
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

            ChatMessage serverMessage = new ChatMessage();
            serverMessage.setType(ChatMessageGetType.ADD_QUESTION.getType());
            serverMessage.setMenuTask(MenuTaskEnum.DEBUG.getType());
            serverMessage.setLanguage(codeDebugModel.getLanguage());
            serverMessage.setReAnswer(false);
            serverMessage.setValue(value);
            serverMessage.setMessage(value);
            serverMessage.setCode(code);
            serverMessage.setDebugCode(log);
            serverMessage.setSourceFilePath(codeDebugModel.getFilePath());

            if (chatMessageManager.isInit()) {
                serverMessage.setModuleInfo(chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(serverMessage));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(chatMessage), JSON.toJSONString(serverMessage));
            }
        });
    }
}
