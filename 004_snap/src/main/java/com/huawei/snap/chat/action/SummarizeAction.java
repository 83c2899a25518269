/*
 * Chat action that sends the chat manager's current action question as a prompt for whatever task
 * the manager holds. update is empty, so the action's presentation is never changed here.
 * actionPerformed reads the question, the model id and an optional isCompress flag from the
 * web-view JSON held by ChatMessageManager. It puts them into a self ChatMessage and a server
 * ChatMessage and passes both to sendPromptMessage. The result therefore depends on what was
 * stored in the manager before this action runs.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 类 SummarizeAction
 *
 */
public class SummarizeAction extends ChatBaseAction {
    /**
     * SummarizeAction
     */
    public SummarizeAction() {
        super(I18nBundle.message("code.summarize.action.text"));
    }

    /**
     * update
     *
     * @param e e
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        // ignore
    }

    /**
     * actionPerformed
     *
     * @param event AnActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }

        Map<String, Object> taskParameters = new HashMap<String, Object>();
        // When the question is blank, code stays empty and the prompt is still sent with no code.
        String code = "";
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

        String actionQuestion = chatMessageManager.getActionQuestion();
        // isNotBlank treats null, empty and whitespace-only text the same way, so a question of "
        // " leaves code empty.
        if (StringUtils.isNotBlank(actionQuestion)) {
            taskParameters.put("code", actionQuestion);
            code = actionQuestion;
        }

        ChatMessage serverMessage = new ChatMessage();
        serverMessage.setModelId(chatMessageManager.getMyModelId());
        ChatMessage selfMessage = new ChatMessage();

        JSONObject jsonObjectFromWebview = chatMessageManager.getJsonObjectFromWebview();
        // The compress flag is set only when the web view sent an isCompress key; otherwise
        // selfMessage keeps its default.
        if (jsonObjectFromWebview != null && jsonObjectFromWebview.containsKey("isCompress")) {
            boolean isCompress = jsonObjectFromWebview.getBooleanValue("isCompress");
            selfMessage.setCompress(isCompress);
        }
        // The task comes from the manager instead of a fixed enum value, so this action sends
        // whichever task the manager last stored.
        sendPromptMessage(event, code, ChatMessageManager.getInstance(project).getMyTask(), selfMessage, serverMessage);
    }
}
