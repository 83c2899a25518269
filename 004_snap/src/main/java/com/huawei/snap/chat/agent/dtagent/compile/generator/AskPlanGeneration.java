package com.huawei.snap.chat.agent.dtagent.compile.generator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import lombok.extern.slf4j.Slf4j;

/**
 * The DT agent's plan_generation tool: the plan of the tests the model will write is shown in the
 * chat, and the user's answer (approve, or a revised plan) goes back to the model.
 */
@Slf4j
public class AskPlanGeneration implements BashTool {
    private final Project project;

    public AskPlanGeneration(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project,
            RequestDottingInfoBuilder requestDottingInfo) {
    }

    /**
     * Without a request to answer (a bare call), only the chat is shown the plan step. With one,
     * the user's decision is added as the tool result and sent to the model.
     */
    @Override
    public void execute(JSONObject message, Project project) {
        WorkFlowContext.getInstance(project).setStage(Stage.GENERATE);
        JSONObject requestBody = message.getJSONObject("requestBody");
        JSONObject arguments = message.getJSONObject("arguments");
        if (requestBody == null) {
            JSONObject show = new JSONObject();
            show.put("type", ChatMessagePostType.ADD_RESPONSE.getType());
            show.put("agentId", "DT-Agent");
            show.put("value", arguments == null ? "" : "<plan>\n" + arguments.getString("plan") + "\n</plan>");
            ChatMessageManager.getInstance(project).sendChatMessage(show.toJSONString(), false, false);
            return;
        }
        boolean approved = !"reject".equals(message.getString("operation"));
        String revised = message.getString("revisedAnswer");
        JSONObject result = new JSONObject();
        result.put("name", ToolsType.PLAN_GENERATION.getToolName());
        result.put("status", approved ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
        result.put("result", revised != null ? "<plan>\n" + revised + "\n</plan>"
                : arguments == null ? "" : arguments.getString("plan"));
        JSONArray toolResults = new JSONArray();
        toolResults.add(result);
        requestBody.put("tool_results", toolResults);
        requestBody.put("menuTask", "dt-generate");
        log.info("[DT-Agent] plan {}", approved ? "approved" : "rejected");
        sendModelRequest(project, requestBody.toJSONString());
    }

    @Override
    public void rollback() {
    }
}
