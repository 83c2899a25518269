/*
 * Starts a sub-agent by turning the tool call's prompt into a new question in a fresh chat
 * session. execute marks the task parameters as a sub-agent request with its type, makes the
 * prompt the question text and obtains a new chat id. It switches the chat manager to that id,
 * caches the parent chat id, sub-agent id, tool call id and arguments in CodeAgentService, drops
 * tool_result and resubmits. It returns an empty string because the answer arrives through the new
 * session.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.exception.ChatException;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(TaskTool.class);
    /**
     * Looks the tool up as a project service, giving one instance per project.
     */
    public static TaskTool getInstance(@NotNull Project project) {
        return project.getService(TaskTool.class);
    }
    @Override
    public Boolean isDefaultExecute(){
        return Boolean.FALSE;
    }
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // taskParameters is read here as an object; it must be present, or the put calls below
        // fail.
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONObject arguments = toolResult.getJSONObject("arguments");

        String prompt = arguments.getString("prompt");
        String subAgentType = arguments.getString("subagent_type");
        String toolCallId = toolResult.getString("id");

        // 标识任务来自sub-agent
        taskParameters.put("isSubAgent", true);
        taskParameters.put("subAgent_type", subAgentType);
        requestBody.put("value", prompt);
        // This also writes the new chatId into requestBody, so it must run before the
        // request is resubmitted.
        String subAgentId = generateSubAgentId(project, requestBody);

        // The current chat id is switched before resubmitting, so the new question goes to the
        // sub-agent's session.
        ChatMessageManager.getInstance(project).setMyChatId(subAgentId);
        // The cache links the parent chat id to the sub-agent id, the tool call id and the
        // original arguments.
        CodeAgentService.getInstance(project).saveSubAgentCache(messageObj.getString("chatId"), subAgentId, toolCallId, arguments);
        // tool_result is dropped so the sub-agent request does not carry the parent's pending tool
        // call.
        taskParameters.remove("tool_result");
        requestBody.put("taskParameters", taskParameters);
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
        return "";
    }

    /**
     * If creating the session fails, a random 32-character id is returned and also written into
     * requestBody as its chatId.
     */
    private static String generateSubAgentId(Project project, JSONObject requestBody) {
        String subChatId;
        try {
            // Each session gets a fresh trace id, which is passed to createSessions.
            String traceId = TsBotServiceUtil.getNewTraceId();
            subChatId = ChatMessageService.getInstance().createSessions(project, traceId);
            requestBody.put("chatId", subChatId);
            return subChatId;
        } catch (IOException e) {
            log.error("create sub session IOException.  {}", e.getMessage(), e);
        } catch (ChatException e) {
            log.error("create sub session ChatException. {}", e.getMessage(), e);
        }
        subChatId = UUID.randomUUID().toString().replaceAll("-", "");
        requestBody.put("chatId", subChatId);
        return subChatId;
    }
}
