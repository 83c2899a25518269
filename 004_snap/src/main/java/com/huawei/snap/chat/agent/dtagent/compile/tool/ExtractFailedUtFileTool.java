/*
 * Answers the model's extract_failed_ut_file call with a test file's text and compile errors. The
 * path comes from the call's arguments. When that is absent or empty, the persisted source path is
 * mapped to its test path instead. Relative paths are resolved against the project base directory.
 * The file is looked up as a PSI file and its errors are formatted as "line N: message". The
 * result goes back to the model in a new request only when the message carries a request body.
 */
package com.huawei.snap.chat.agent.dtagent.compile.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.List;

/**
 * The extract_failed_ut_file tool: the model asks for a test file with its compile errors; the
 * file's text and errors go back to it as the tool result.
 */
public class ExtractFailedUtFileTool implements BashTool {
    private final Project project;

    public ExtractFailedUtFileTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project) {
    }

    @Override
    public void execute(JSONObject message, Project project) {
        JSONObject arguments = message.getJSONObject("arguments");
        // Missing arguments are treated the same as an empty path.
        String path = arguments == null ? null : arguments.getString("path");
        if (path == null || path.isEmpty()) {
            path = PathUtil.replacePath(DTAgentPersistentState.getInstance(project).getFilePath());
        }
        File file = new File(path);
        // A relative path is kept as it is when the project has no base path.
        if (!file.isAbsolute() && project.getBasePath() != null) {
            file = new File(project.getBasePath(), path);
        }
        PsiFile psiFile = FileUtils.getPsiFile(file, project);
        JSONObject result = new JSONObject();
        result.put("name", ToolsType.EXTRACT_FAILED_UT_FILE.getToolName());
        // When no PSI file is found, the model still receives a result, with reject status and the
        // unresolved path in the message.
        if (psiFile == null) {
            result.put("status", StatusEnum.REJECT.getStatus());
            result.put("result", "file not found: " + path);
        } else {
            List<UTErrorMsg> errors = CompileUtil.getErrors(psiFile);
            JSONArray errorList = new JSONArray();
            errors.forEach(error -> errorList.add("line " + error.getLineNum() + ": " + error.getErrorMsg()));
            JSONObject content = new JSONObject();
            content.put("path", file.getPath());
            content.put("content", psiFile.getText());
            content.put("errors", errorList);
            result.put("status", StatusEnum.APPROVE.getStatus());
            result.put("result", content.toJSONString());
        }
        JSONObject requestBody = message.getJSONObject("requestBody");
        // Without a request body the result is built but never sent.
        if (requestBody == null) {
            return;
        }
        JSONArray toolResults = new JSONArray();
        toolResults.add(result);
        // Holds only this one result and replaces any tool_results already in the body.
        requestBody.put("tool_results", toolResults);
        sendModelRequest(project, requestBody.toJSONString());
    }

    @Override
    public void rollback() {
    }
}
