/*
 * Previews and carries out a model's request to write a whole file. preview takes the file_path
 * and content arguments and, for any file not ending in .html, turns &lt; and &gt; back into angle
 * brackets. It flags whether the path resolves to a file in the project, opens a write diff in the
 * project's DiffView and records the absolute path for reporting. execute takes the arguments from
 * the tool result, sends the code and dotting reports, closes and disposes the open diff, and only
 * then writes the file. replaceCodeLine passes the file's current text and the proposed content to
 * the diff view for the save report.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huaweicloud.devspore.tools.jetbrains.WriteFileTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(WriteTool.class);


    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        // The diff view comes from the per-project CodeAgentService; without one there is nowhere
        // to show the preview, so nothing else in preview runs.
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("write to file tool, diffView instance is null");
            return;
        }
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("write to file tool, no argument");
            return;
        }
        // in_workspace is true only when FileUtils.getFileByPath resolves the path in this
        // project; a path that resolves to nothing, such as a file still to be created, gives
        // false.
        Boolean isWorkSpace = null;
        if (Objects.nonNull(params)) {
            String filePath = params.getString("file_path");
            String content = params.getString("content");
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
                return;
            }
            // Entity unescaping is skipped for .html paths so HTML keeps its entities as written.
            // For "a.java" the content "if (a &lt; b)" becomes "if (a < b)". replaceAll takes a
            // regex, but these two patterns hold no special characters, so they match literally.
            if (!filePath.endsWith(".html")) {
                if (content.contains("&lt;")) {
                    content = content.replaceAll("&lt;", "<");
                }
                if (content.contains("&gt;")) {
                    content = content.replaceAll("&gt;", ">");
                }
            }
            if (Objects.isNull(isWorkSpace)) {
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                isWorkSpace = fileByPath != null;
            }

            // The flag goes onto the object getArguments returns here, so anything reading that
            // object later sees in_workspace.
            JSONObject arguments = toolUse.getArguments();
            arguments.put("in_workspace", isWorkSpace);
            diffView.showWriteDiffDialog(filePath, content);

            // compute replaces any earlier writeFilePath entry, so only the latest previewed file
            // is reported.
            requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v) -> (FileUtils.getAbsolutePath(filePath, project)));
        }
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // execute reads its arguments from the tool result, not from the ModelOutPut used in
        // preview, so both must carry the same file_path and content.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String content = arguments.getString("content");
        String filePath = arguments.getString("file_path");
        WriteFileTool.WriteFileRequest writeFileRequest = new WriteFileTool.WriteFileRequest(filePath, content);
        // 代码上报
        CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, filePath, content);

        // 打点接口上报
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            dotSave(messageObj, content, project, false);
        });

        // The preview diff is closed and disposed before the write, so it is not left open over
        // the file being changed.
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        if (Objects.nonNull(diffView)) {
            diffView.closeDiff();
            diffView.dispose();
        }
        // The string that WriteFileTool.writeFile returns becomes the tool's result.
        return WriteFileTool.writeFile(writeFileRequest, project);
    }


    /**
     * 保存代码接口打点回写
     *
     * @param item               item
     * @param requestDottingInfo requestDottingInfo
     * @param myProject          myProject
     * @param diffView           diffView
     */
    public void replaceCodeLine(ModelOutPut item, RequestDottingInfoBuilder requestDottingInfo, Project myProject, DiffView diffView) {
        JSONObject arguments = item.getArguments();
        String content = arguments.getString("content");
        String filePath = arguments.getString("file_path");
        // Both arguments are required; an empty content counts as missing here even though preview
        // also rejects it.
        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
            log.error("replaceCodeLine, content is null");
            return;
        }
        // targetText stays empty when the path does not resolve or has no document, so a new file
        // is compared against empty text.
        String targetText = "";
        VirtualFile srcFile = FileUtils.getFileByPath(filePath, myProject);
        if (Objects.nonNull(srcFile)) {
            // Reading a Document through FileDocumentManager needs read access, so it is wrapped
            // in ReadAction.compute.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
            if (Objects.nonNull(originDocument)) {
                targetText = originDocument.getText();
            }
        }
        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, content);
    }

}
