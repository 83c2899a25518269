package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.util.MethodExtractorUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool implementation for opening/viewing function implementations.
 * This tool allows viewing the implementation of a specific function/method
 * given its signature without modifying any code.
 */
public class OpenFunctionTool implements BashTool {

    private static final Logger log = LoggerFactory.getLogger(OpenFunctionTool.class);

    private final Project project;

    /**
     * Constructor for OpenFunctionTool.
     *
     * @param project the current project context
     */
    public OpenFunctionTool(Project project) {
        this.project = project;
    }

    /**
     * No permissions are requested by this read-only tool.
     */
    @Override
    public void getPermissions() {
    }

    /**
     * Preview is not used for this read-only tool.
     *
     * @param toolUse the tool use object containing parameters
     * @param params the JSON object containing tool parameters
     * @param project the current project context
     */
    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {}

    /**
     * Rollback function for this tool.
     * Since this is a read-only operation that doesn't modify files,
     * there is nothing to roll back.
     */
    @Override
    public void rollback() {
    }

    /**
     * Execute the "open function" tool operation.
     *
     * @param messageObj the JSON object containing execution parameters
     * @param project the current project context
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("begin open function tool execution");
        // The tool flag is set even when taskParameters is absent and no request follows.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String sessionId = requestBody.getString("agentId");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // Without taskParameters, nothing is sent to the model.
        if (taskParameters == null) {
            return;
        }
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        List<JSONObject> results = new ArrayList<>();

        // Process each tool result according to tool_result schema
        for (Object result : toolResultList) {
            // Serializing and reparsing gives a detached JSONObject for any entry shape. Edits
            // below do not touch the original array entries.
            JSONObject toolResults = JSONObject.parseObject(JSON.toJSONString(result));
            JSONObject arguments = toolResults.getJSONObject("arguments");

            String path = arguments.getString("path");
            String functionSignature = arguments.getString("function_signature");

            // Use MethodExtractorUtil to get the method implementation
            String methodImpl;
            // Extraction errors become the result text, so the model still gets a reply for every
            // entry.
            try {
                methodImpl = MethodExtractorUtil.getImplBySignature(project, path, functionSignature);
            } catch (Exception e) {
                log.error("open function failed due to: {}", e.getMessage(), e);
                methodImpl = "open function failed due to: " + e.getMessage();
            }

            // Update result with method implementation
            toolResults.put("result", methodImpl);

            // Update status according to schema (ok -> approval, otherwise reject)
            String status = toolResults.getString("status");
            // Any status other than "ok", including a missing one, is sent as a rejection.
            toolResults.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus()
                : StatusEnum.REJECT.getStatus());
            results.add(toolResults);
        }

        // Update request body and send to model
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        // The original tool_result is replaced by the updated copies.
        taskParameters.put("tool_result", results);
        requestBody.put("taskParameters", taskParameters);

        // Add additional fields if it's a code agent or ask agent
        if (AgentUtil.isCodeAgent(sessionId) || AgentUtil.isAskAgent(project, sessionId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }

        // Send request to model
        sendModelRequest(project, requestBody.toJSONString());
    }
}
