package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.intellij.openapi.project.Project;

/**
 * Messages of the DT-agent workflow to the chat page: progress of a step, and the end of the task.
 */
public final class SendMessageUtil {
    private SendMessageUtil() {
    }

    /**
     * Reports a workflow step to the page: {"type": "returnCompileDtResult", "status": status,
     * "value": message}.
     */
    public static void sendProcedureMessage(Project project, JSONObject message, String status) {
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", ChatMessageGetType.RETURN_COMPILE_DT_RESULT.getType());
        chatMessage.put("agentId", "DT-Agent");
        chatMessage.put("status", status);
        chatMessage.put("value", message);
        DTLogUtils.printConsumerLog(chatMessage.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * Tells the page the task is complete for the test file, with how it ended, and ends the
     * answer.
     */
    public static void sendCompleteMessage(Project project, String filePath) {
        JSONObject message = new JSONObject();
        message.put("testFilePath", filePath);
        message.put("endStatus", DTAgentPersistentState.getInstance(project).getTaskEndProcess());
        sendProcedureMessage(project, message, "complete");
        ChatMessageManager.getInstance(project).setDone(true);
    }
}
