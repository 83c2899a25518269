/*
 * Runs IDE actions requested from the chat UI. executeChatAction resolves a chat command ID to an
 * ActionType, redirecting UT generation to the Harmony variant for one agent ID. Then, on the
 * application's UI thread, it records the message's agent, model, task source and command in the
 * project's ChatMessageManager and invokes the action, which can read those values as shared state
 * while it runs. executeInlineChatAction runs an action directly by its action ID and sets no
 * ChatMessageManager state.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ActionType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.InputEvent;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动作工具类
 *
 */
public class ActionUtil {
    private static final Logger log = LoggerFactory.getLogger(ActionUtil.class);

    // 该智能体的UT生成命令改用鸿蒙UT生成
    private static final String HMO_AGENT_ID = "d99be661161f47369096126f5077e22e";

    private ActionUtil() {
    }

    public static void executeChatAction(@NotNull Project project, String commandId, JSONObject jsonObjectMessage) {
        // The agent-based redirection must happen before the ActionType lookup, so the lookup sees
        // the redirected command ID.
        String finalCommandId = selectActionId(commandId, jsonObjectMessage);

        if (StringUtil.isEmptyOrSpaces(finalCommandId)) {
            log.error("Action ID is null. jsonObjectMessage={}", jsonObjectMessage);
            return;
        }
        // The match is on the ActionType's command ID; the matched type then supplies the IntelliJ
        // action ID.
        Optional<ActionType> actionTypeOptional = Stream.of(ActionType.values())
            .filter(actionType -> Objects.equals(finalCommandId, actionType.getCommandId())).findAny();
        if (actionTypeOptional.isEmpty()) {
            log.error("Action ID not found. jsonObjectMessage={}", jsonObjectMessage);
            return;
        }

        String actionId = actionTypeOptional.get().getActionId();
        AnAction action = ActionManager.getInstance().getAction(actionId);
        InputEvent inputEvent = ActionCommand.getInputEvent(actionId);
        // The flags are written inside the same UI-thread task, immediately before the action
        // runs, so the action reads the values of this message.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            // 设置一些标志位
            chatMessageManager.setEnterFromWebView(true);
            chatMessageManager.setJsonObjectFromWebview(jsonObjectMessage);
            chatMessageManager.setMyAgentId(jsonObjectMessage.getString("agentId"));
            chatMessageManager.setMyModelId(jsonObjectMessage.getString("modelId"));
            chatMessageManager.setMyTaskSource(jsonObjectMessage.getString("taskSource"));
            chatMessageManager.setMyTask(finalCommandId);
            chatMessageManager.setSlash(true);

            ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, true);
            // The webview flag is cleared right after the call returns, so only this invocation is
            // marked as entered from the webview.
            chatMessageManager.setEnterFromWebView(false);
        });
    }

    /**
     * Example: if agentId equals HMO_AGENT_ID and commandId is UT_GENERATION's command ID, the
     * result is HARMONY_UT_GENERATION's command ID. Any other agent (including a null agentId) or
     * any other command is returned unchanged.
     */
    private static String selectActionId(String commandId, JSONObject jsonObjectMessage) {
        String agentId = jsonObjectMessage.getString("agentId");

        if (!HMO_AGENT_ID.equals(agentId)) {
            return commandId;
        }

        if (ActionType.UT_GENERATION.getCommandId().equals(commandId)) {
            return ActionType.HARMONY_UT_GENERATION.getCommandId();
        }

        return commandId;
    }

    /**
     * Looks up and runs the action later on the UI thread, passing false for immediate execution,
     * unlike the chat path.
     */
    public static void executeInlineChatAction(String actionId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            AnAction action = ActionManager.getInstance().getAction(actionId);
            InputEvent inputEvent = ActionCommand.getInputEvent(actionId);
            ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, false);
        });
    }
}
