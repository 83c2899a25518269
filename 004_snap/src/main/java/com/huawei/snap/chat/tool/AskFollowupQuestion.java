/*
 * Turns a follow-up-question tool call into the next model request without doing any local work.
 * execute wraps the call's operation and arguments in a "success" ToolResult under tool_results,
 * then adds to the same requestBody according to the agent. For the DT agent it adds the current
 * source file path and the content of its matching test file. For code or ask agents it copies
 * each tool_result's feedback into its result field. Last, it records a dotting event on a pooled
 * thread and hands the body to the chat manager.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskFollowupQuestion implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(AskFollowupQuestion.class);

    private final Project project;

    public AskFollowupQuestion(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject modelInfo, Project project) {

    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("enter AskFollowupQuestion");
        // Sets the chat manager's tool flag before anything is built, as the codebase search tool
        // also does before it sends a model request.
        ChatMessageManager.getInstance(project).setToolFlag(true);

        String operation = messageObj.getString("operation");
        JSONObject arguments = messageObj.getJSONObject("arguments");
        // The operation string is passed as excResult, so the agent receives it inside the
        // serialised ToolExecuteResult next to type "success"; arguments must be present because
        // toJSONString is called on it.
        ToolResult toolResult = buildToolExcResult("success",
                operation, arguments.toJSONString(), ToolsType.ASK_FOLLOWUP_QUESTION.getToolName());
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        // requestBody is changed in place; every later put targets this same object, which is
        // serialised and sent at the end.
        requestBody.put("tool_results", objects);

        String agentId = messageObj.getJSONObject("requestBody").getString("agentId");
        if (AgentUtil.isDTAgent(agentId)) {
            log.info("enter AskFollowupQuestion DTAgent");
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            String root = project.getBasePath();
            String testFilePath = root != null && filePath.startsWith(root)
                    ? root + filePath.substring(root.length()).replaceFirst("/main/", "/test/")
                    : filePath.replaceFirst("/main/", "/test/");
            // Anchored at the end, so only a trailing .java gets the Test suffix: A.java becomes
            // ATest.java.
            testFilePath = testFilePath.replaceFirst("\\.java$", "Test.java");

            // Stays empty when no test file exists yet, so the request still carries the key.
            String oriTestFileContent = "";
            if (new File(testFilePath).exists()) {
                // The existence check uses the absolute path, but FileUtils.getFileByPath is given
                // the path with the root prefix removed.
                testFilePath = testFilePath.replace(root, "");
                VirtualFile fileByPath = FileUtils.getFileByPath(testFilePath, project);
                oriTestFileContent = FileUtils.getFileContent(fileByPath, project);
            }

            requestBody.put("oriTestFileContent", oriTestFileContent);
            requestBody.put("menuTask", "dt-generate");
            requestBody.put("filePath", filePath);
        }

        // For code and ask agents the user's answer is moved into the result field: each JSON
        // object in taskParameters.tool_result gets its feedback copied to result, and entries
        // that are not objects are left as they are.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            String currentMode = messageObj.getString("currentMode");
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            // getBoolean is unboxed into a primitive here, so the message must carry
            // diffViewPreview.
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");

            JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
            for (Object toolResultObj : toolResultList) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResultItem = (JSONObject) toolResultObj;
                    String feedback = toolResultItem.getString("feedback");
                    toolResultItem.put("result", feedback);
                }
            }

            taskParameters.put("tool_result", toolResultList);
            requestBody.put("currentMode", currentMode);
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("diffViewPreview", diffViewPreview);
        }

        // The dotting record uses empty saved code and isWrite false, and it runs on a pooled
        // thread so it does not hold up the model request sent next.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            dotSave(messageObj, "", project, false);
        });
        sendModelRequest(project, requestBody.toJSONString());
    }
}
