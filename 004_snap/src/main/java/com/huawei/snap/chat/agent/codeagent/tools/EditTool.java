/*
 * Handles an edit that replaces old_string with new_string in file_path. preview shows the
 * proposed replacement in the project's DiffView and records the target's absolute path in the
 * dotting info. replaceCodeLine computes the edited text itself and hands the before and after
 * contents to a given diff view. execute reports the edit, records the new text on a pooled
 * thread, closes and disposes any open diff view, then delegates the write to EditFileTool with
 * useTemp set.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huaweicloud.devspore.tools.jetbrains.EditFileTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(EditTool.class);

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        // The "diffView" key only signals that a preview is wanted; the instance itself is taken
        // from CodeAgentService below.
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("replace in file tool, no diffView instance pass in");
            return;
        }
        JSONObject params = toolUse.getArguments();
        if(params == null || params.isEmpty()) {
            log.debug("replace in file tool, no argument");
            return;
        }
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("replace in file tool, diffView instance is null");
            return;
        }
        if (params != null) {
            String search = params.getString("old_string");
            String replace = params.getString("new_string");
            String filePath = params.getString("file_path");;
            // With an empty old or new string no preview is shown, so deletions with an empty
            // new_string are never previewed.
            if (StringUtils.isEmpty(replace) || StringUtils.isEmpty(search)) {
                return;
            }
            ReplaceBlock replaceBlock = new ReplaceBlock(search,replace);
            diffView.handleReplaceBolck(filePath, List.of(replaceBlock), requestDottingInfo);
            // compute overwrites any earlier writeFilePath with the absolute form of the path.
            requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v) -> {
                return FileUtils.getAbsolutePath(filePath, project);
            });
        }
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // There is no null check, so a tool call without arguments fails on the next line.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        EditFileTool.EditFileRequest editFileRequest = JSON.parseObject(arguments.toJSONString(), EditFileTool.EditFileRequest.class);
        CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, editFileRequest.getFilePath(), editFileRequest.getNewString());
        editFileRequest.setUseTemp(true);
        // dotSave runs on a pooled thread, so the edit itself does not wait for it.
        ApplicationManager.getApplication().executeOnPooledThread(() ->  {
            dotSave(messageObj , editFileRequest.getNewString(), project, false);
        });
        // Any open diff preview is closed and disposed before the write, so it does not stay open
        // over the edited file.
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        if (Objects.nonNull(diffView)) {
            diffView.closeDiff();
            diffView.dispose();
        }
        return EditFileTool.editFile(editFileRequest, project);
    }

    public void replaceCodeLine(ModelOutPut item, Project myProject, RequestDottingInfoBuilder requestDottingInfo, DiffView diffView) {
        JSONObject arguments = item.getArguments();
        String originFilePath = arguments.getString("file_path");
        String search = arguments.getString("old_string");
        String replaceContent = arguments.getString("new_string");
        // All three arguments are required; an empty new_string leaves the diff view untouched.
        if (StringUtils.isEmpty(originFilePath) || StringUtils.isEmpty(search) || StringUtils.isEmpty(replaceContent)) {
            return;
        }
        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);
        if (srcFile == null) {
            return;
        }
        // The document is read inside a ReadAction, as IntelliJ requires for access to the
        // document model.
        Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));

        if (originDocument == null) {
            return;
        }
        String targetText = originDocument.getText();
        // Outside .html files, entities are unescaped, e.g. "a &lt; b" becomes "a < b"; .html
        // files keep them as they are.
        if (!originFilePath.endsWith(".html")) {
            // 修复代码包含HTML标签的情况
            replaceContent = replaceContent.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        }
        // An empty file takes the replacement text as its whole content; otherwise only the first
        // match is replaced, e.g. "x" to "y" in "x x" gives "y x", and text without a match is
        // unchanged.
        if (targetText.isEmpty()) {
            targetText = replaceContent;
        } else {
            targetText = StringUtils.replace(targetText, search, replaceContent, 1);
        }
        // The diff view receives the file's current content as the before side and the computed
        // text as the after side.
        String fileContent = FileUtils.getFileContent(srcFile, myProject);
        diffView.updateAgentOutputInfo(requestDottingInfo, fileContent, targetText);
    }
}
