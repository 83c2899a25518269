/*
 * Defines the contract that chat tools implement (permission prompt, preview, execute, rollback),
 * plus shared defaults for replying to the agent and the UI. The defaults build the structures
 * returned to the agent: a ToolResult that wraps a serialised ToolExecuteResult, or an
 * AgentToolResult that carries an approve or reject status. Other defaults format frontend
 * messages and success sentences, start the next model turn through ChatMessageManager, record
 * execution dotting events, and refresh the IDE's view of files after a tool changes them.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolExecuteResult;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public interface BashTool {
    /**
     * Format arguments in order: the tool name, then the user's feedback text.
     */
    String REJECT_PROMPT_TEMPLATE =
            "Tool %s was interrupted and not executed because the user refused to execute the tool. "
                    + "The user's feedback is %s. Please continue to complete the task based on the user's feedback.";

    /**
     * Filled with the tool name, e.g. "X" gives "The X tool is successfully executed."
     */
    String EXEC_SUCCESS_VALUE_TEMPLATE  = "The %s tool is successfully executed.";

    /**
     * 获取权限，涉及用户的操作，需要弹框让用户选择是否同意
     *
     */
    void getPermissions();

    /**
     * 工具预览
     *
     * @param toolUse     请求体
     * @param toolUseInfo 模型信息
     * @param project     ide项目
     */
    default void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project) {
    }


    /**
     * Overload that also receives a dotting info builder; like the three-argument form, it does
     * nothing unless a tool overrides it.
     */
    default void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project, RequestDottingInfoBuilder requestDottingInfo) {
    }

    /**
     * 工具回滚，工具执行失败之后是否需要回滚动作，每个工具单独实现
     */
    void rollback();

    /**
     * 工具执行
     *
     * @param message 执行工具需要的数据
     * @param project ide项目
     */
    void execute(JSONObject message, Project project);

    default void sendModelRequest(Project project, String requestBody) {
        // Delegates to ChatMessageManager.addQuestionByClick; the tools in this package call it as
        // their final step to start the next model turn.
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody);
    }

    /**
     * 根据Agent返回的结果构建消息对象
     *
     * @param type 消息对象类型
     * @param body 消息对象
     * @return 发送给前端的消息内容
     */
    default String buildResponseMessage(String type, Object body) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("value", body);

        // For type "text" and body "hi" this yields {"type":"text","value":"hi"}; a body that is
        // not a string is serialised as nested JSON.
        return JSONObject.toJSONString(message);
    }

    default ToolResult buildToolExcResult(String type, String excResult, String arguments,
                                          String tooName) {
        // ToolResult构造发送给agent的json数据结构
        ToolExecuteResult toolExecuteResult = new ToolExecuteResult();
        toolExecuteResult.setType(type);
        toolExecuteResult.setExcResult(excResult);

        ToolResult toolResult = new ToolResult();
        toolResult.setName(tooName);
        // result holds the ToolExecuteResult as a JSON string, so the agent receives it encoded
        // twice rather than as a nested object.
        toolResult.setResult(JSONObject.toJSONString(toolExecuteResult));
        toolResult.setArguments(arguments);
        return toolResult;
    }

    default void dotSave(JSONObject messageObj, String saveCode, @NotNull Project project, boolean isWrite) {
        String requestId = messageObj.getString("requestId");
        // The extra params carry only the tool type, taken from the message's type field and
        // serialised to JSON for the dotting record.
        HashMap<Object, Object> map = new HashMap<Object, Object>() {{
                put("toolType", messageObj.getString("type"));
            }};

        // DottingUtil derives the accepted line count from saveCode, so a tool that wrote nothing
        // passes an empty string; the session id is the chat manager's current chat id.
        final AcceptInfo acceptInfo =
                AcceptInfo.builder().requestId(requestId)
                        .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                        .acceptType(AcceptType.EXECUTE.name())
                        .acceptLines(DottingUtil.getReplaceContentLine(saveCode, isWrite))
                        .acceptContent(saveCode).extraParams(JSON.toJSONString(map)).build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    default AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String excResult) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));

        // Only an exact "ok" status counts as approval; a missing status or any other value maps
        // to REJECT.
        if (Objects.equals(toolResult.getString("status"), "ok")) {
            agentToolResult.setStatus(StatusEnum.APPROVE.getStatus());

        } else {
            agentToolResult.setStatus(StatusEnum.REJECT.getStatus());
        }

        agentToolResult.setFeedback(toolResult.getString("feedback"));
        agentToolResult.setResult(excResult);

        return agentToolResult;
    }

    default void refreshOpenFiles() {
        // Saves and refreshes open editors first, then starts an asynchronous VFS refresh that
        // does not rely on the file watcher, so files a tool wrote to disk show up in the IDE.
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

    default String buildExecuteSuccessValue(JSONObject extraParams) {
        // Reads the tool name from the object's name field; CodebaseSearchTool passes its whole
        // incoming message here.
        String toolName = extraParams.getString("name");
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, toolName);
    }

    default String buildExecuteSuccessValue(String toolName) {
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, toolName);
    }
}
