/*
 * Handles the write_to_file tool of the chat agents: it previews model-written file content in the
 * project's DiffView, acts on the user's accept or reject, saves the content, records metrics
 * through dotSave and the dotting builder, and sends the outcome back to the model or the chat
 * panel. execute picks a path by agent kind. The DT agent path goes through dtAgentAccept or
 * dtAgentReject, which update WorkFlowContext and DTAgentPersistentState and then call
 * saveGenerateContent. The code and ask agent path rewrites the request's tool_result list and
 * resends it, and any other agent saves on the UI thread and posts tool_results. Saving reads
 * whatever the DiffView from AgentService currently holds, so it depends on preview having filled
 * that view first.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.agent.dtagent.compile.generator.MyDaemonListener;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.utcore.go.agent.util.DataPreprocessUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A project-level service with no instance fields. All shared state lives in the DiffView,
 * ChatMessageManager, DTAgentPersistentState and WorkFlowContext of the project it is given.
 */
public class WriteToFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(WriteToFileTool.class);

    /**
     * Pattern.DOTALL lets a block span lines; the lazy group makes each SEARCH ...
     * REPLACE pair match on its own instead of one match from the first SEARCH to the last
     * REPLACE.
     */
    private static Pattern DIFF_PATTERN = Pattern.compile("<<<<<<< SEARCH(.*?)>>>>>>> REPLACE", Pattern.DOTALL);

    public static WriteToFileTool getInstance(@NotNull Project project) {
        // A null project fails here with IllegalArgumentException from reportNullArgument, before
        // getService is reached.
        if (project == null) {
            reportNullArgument(0);
        }

        return project.getService(WriteToFileTool.class);
    }

    @Override
    public void getPermissions() {
    }

    /**
     * Returns without showing anything when toolParams lacks the diffView key, the project has no
     * DiffView, the model gave no arguments, or path or content is empty. Otherwise it unescapes
     * the content, marks the arguments with in_workspace, opens the write diff dialog and records
     * the target path for dotting.
     */
    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project,
            RequestDottingInfoBuilder requestDottingInfo) {
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("write to file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("write to file tool, diffView instance is null");
            return;
        }
        // 有大模型返回的参数
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("write to file tool, no argument");
            return;
        }
        Boolean isWorkSpace = null;
        if (params != null) {
            String filePath = params.getString("path");
            String content = params.getString("content");
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
                return;
            }
            // 如果模型返回html文件，则不替换html标记，html代码可以在预览界面的渲染看到
            if (!filePath.endsWith(".html")) {
                // Only these two entities are unescaped, so "a &lt; b &amp;&amp; c" becomes "a < b
                // &amp;&amp; c".
                if (content.contains("&lt;")) {
                    content = content.replace("&lt;", "<");
                }
                if (content.contains("&gt;")) {
                    content = content.replace("&gt;", ">");
                }
            }

            // 判断文件是否在工作区内
            if (isWorkSpace == null) {
                // The flag is true only when FileUtils resolves the path to a VirtualFile in this
                // project, so a file that does not exist yet gives false.
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                isWorkSpace = fileByPath != null;
            }
            JSONObject arguments = toolUse.getArguments();
            arguments.put("in_workspace", isWorkSpace);
            // The dialog receives the unescaped content, not the raw model text.
            diffView.showWriteDiffDialog(filePath, content);

            // 打点埋点
            requestDottingInfo.getAgentParams()
                    .compute("writeFilePath", (k, v) -> FileUtils.getAbsolutePath(filePath, project));
        }
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) { // 执行方法
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        String chatId = messageObj.getString("chatId");
        // A chat also counts as DT when the project links chatId to the DT agent, even if agentId
        // alone does not match.
        if (AgentUtil.isDTAgent(agentId) || AgentUtil.isDTAgent(project, chatId)) {// 执行单测
            // 命令行上的写文件走这里
            log.info("dt write to file param: " + messageObj);
            // 获取文件绝对路径
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            JSONObject arguments = messageObj.getJSONObject("arguments");
            String testFileContent = arguments.getString("content");
            //校验当前模型生成的用例数量是否为0
            int modelGenCaseNums = DTAgentService.countGenCaseNums(messageObj, project, testFileContent);
            log.info("modelGenCaseNums case nums is: {}", modelGenCaseNums);
            DTAgentPersistentState.getInstance(project).setCodeGenerateCaseNums(modelGenCaseNums);
            // Any operation other than exactly "ok", including a missing one, is handled as a
            // rejection.
            if (!"ok".equals(messageObj.getString("operation"))) {// 拒绝单测
                dtAgentReject(messageObj, project, filePath);
            } else {
                dtAgentAccept(messageObj, project, filePath, testFileContent);
            }
        } else if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {// 智能编码 || 工具智询问
            ChatMessageManager.getInstance(project).setToolFlag(true);
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");// 是否diff view 预览
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            if (taskParameters == null){
                return;
            }
            // Only write_to_file entries survive this loop. Entries of other tools are dropped,
            // because tool_result is replaced with the new array below.
            JSONArray toolResults = taskParameters.getJSONArray("tool_result");// 执行任务后的结果

            JSONArray objects = new JSONArray();// 真正的执行结果
            for (Object object : toolResults) {
                JSONObject toolResult = (JSONObject) object;
                if (!Objects.equals(toolResult.getString("name"), ToolsType.WRITE_TO_FILE.getToolName())) {
                    continue;
                }
                JSONObject arguments = toolResult.getJSONObject("arguments");
                String content = arguments.getString("content");// 实际生成/修改的代码
                String path = arguments.getString("path");// 保存的位置由路径得出
                String status = toolResult.getString("status");
                //当文件写入成功时，进行打点
                if (Objects.equals(status, "ok")) {
                    //将实际生成的代码进行保存
                    dotSave(messageObj, content, project, false);
                } else {
                    dotSave(messageObj, "", project, false);
                }
                // The model's content is passed on whatever the status is.
                AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, content);
                objects.add(agentToolResult);
                log.info("execute codeHub dot start");
                // This report is sent for every write_to_file entry, failed ones included.
                CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, path, content);
                log.info("execute codeHub dot end");
            }
            // Before the request is resent to the model, the request body is updated with the
            // filtered results, the mode and the preview flag.
            taskParameters.put("tool_result", objects);
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("diffViewPreview", diffViewPreview);
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            // 往大模型发送请求，告知运行状态
            sendModelRequest(project, requestBody.toJSONString());
        } else {
            // Saving runs later on the UI thread, because it uses the diff view and the file
            // editors. The single result goes out under the key tool_results, not the tool_result
            // used above.
            ApplicationManager.getApplication().invokeLater(() -> {
                // diff view 保存生成文件内容
                ToolResult toolResult = saveGenerateContent(messageObj, project);
                JSONArray objects = new JSONArray();
                objects.add(toolResult);
                requestBody.put("tool_results", objects);
                sendModelRequest(project, requestBody.toJSONString());
            });
        }
    }

    /**
     * An operation of "no" in any letter case is a success with result "no", and nothing is
     * written. Otherwise DT agents save through dtAgentSave and other agents through
     * saveDiffContentToLocal, followed by dotting for the matching agent kinds. excType stays
     * "fail" if any step throws. The finally block always builds the ToolResult and posts it as a
     * RETURN_SAVE_CONTENT chat message, so the panel hears about failures too.
     */
    public ToolResult saveGenerateContent(JSONObject messageObj, Project project) {
        if (messageObj == null) {
            log.error("saveGenerateContent messageObj is null");
        }
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String operation = messageObj.getString("operation");
        if (arguments == null) {
            log.error("saveGenerateContent arguments is null");
        }
        String excResult = "";
        String excType = "fail";
        ToolResult toolResult;
        try {
            if (StringUtils.equalsIgnoreCase("no", operation)) {
                excType = "success";
                excResult = operation;
            } else {
                String agentId = messageObj.getJSONObject("requestBody").getString("agentId");
                if (AgentUtil.isDTAgent(agentId)) {
                    // 单测命令行上保存文件内容
                    AtomicReference<String> result = new AtomicReference<>();
                    dtAgentSave(result, project, arguments);
                    excResult = result.get();
                } else {
                    String path = arguments.getString("path");
                    excResult = saveDiffContentToLocal(path, project);
                    // 写入文件后，重新打开文件，触发编译
                    ApplicationManager.getApplication().invokeLater(() -> {
                        VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                        if (fileByPath != null && fileByPath.exists()) {
                            log.info("open file {} after save generate content", path);
                            FileEditorManager.getInstance(project).openFile(fileByPath, true);
                            refreshOpenFiles();
                        }
                    });
                }
                // By default the saved text is dotted. For DT agents the content kept in the
                // persistent state is used instead.
                String finalSaveContent = excResult;
                if (AgentUtil.isDTAgent(agentId)) {
                    finalSaveContent = DTAgentPersistentState.getInstance(project).getWriteToFileContent();
                    // Copied into an effectively final local so the pooled-thread lambda can
                    // capture it.
                    String finalSaveContent1 = finalSaveContent;
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        dotSave(messageObj, finalSaveContent1, project, false);
                    });
                }
                if (AgentUtil.isCoreCodeAgent(agentId)) {
                    String finalContent = finalSaveContent;
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
                        dotSave(messageObj, finalContent, project, false);
                    });
                }

                //代码生成、代码纠错
                if (AgentUtil.isGTSCodeAgent(agentId)) {
                    try {
                        DiffView diffView = AgentService.getInstance(project).getDiffView();
                        // 取切片管理（拖入）需要对比时使用
                        String leftOriginContent = diffView.getLeftOriginContent();
                        // 获取替换行数，最终接受的行数，并不是模型的输出行数
                        List<JSONObject> diffInfos = DiffView.getDiffInfo(leftOriginContent, finalSaveContent);
                        String acceptDiffInfoStr = JSONObject.toJSONString(diffInfos);
                        String acceptLineNum = DottingUtil.getReplaceContentLine(acceptDiffInfoStr, true);
                        // 切片管理拖入时的行数
                        String modelOutputLineNum = diffView.getModelOutPutLine();
                        // 逻辑：接受时，取拖入行数与接受行数最大值。为了适配人工随意编写删除，可能导致接受行数为空，采用模型输出，而不是diff
                        // 理论上，模型生成和修改，接受时，取接受行数；切片拖入时，取模型输出内容
                        if (StringUtils.isNotBlank(modelOutputLineNum) && StringUtils.isNotBlank(acceptLineNum)
                                && Integer.parseInt(acceptLineNum) > Integer.parseInt(modelOutputLineNum)) {
                            acceptDiffInfoStr = StringUtils.isBlank(diffView.getModelOutPutContent()) ? acceptDiffInfoStr : diffView.getModelOutPutContent();
                        }
                        String finalAcceptDiffInfoStr = acceptDiffInfoStr;
                        ApplicationManager.getApplication().executeOnPooledThread(() -> {
                            // Only this dotting call passes true.
                            dotSave(messageObj, finalAcceptDiffInfoStr, project, true);
                        });
                    } catch (Exception e) {
                        log.error("get file content error", e);
                    }
                }
                // Reached only when every branch above ran without throwing.
                excType = "success";
            }
        } catch (Exception e) {
            log.error("save generate content error ", e);
        } finally {
            toolResult = buildToolExcResult(excType, excResult, arguments == null ? "{}" : arguments.toJSONString(),
                    ToolsType.WRITE_TO_FILE.getToolName());
            String chatMessage = buildResponseMessage(ChatMessagePostType.RETURN_SAVE_CONTENT.getType(), toolResult);
            ChatMessageManager.getInstance(project).sendChatMessage(chatMessage, false, false);
        }
        return toolResult;
    }

    /**
     * Returns "" when the project has no DiffView. When isOriginalContent holds, it returns what
     * updateFileContent gives for the path and then disposes the view. Otherwise it reopens the
     * file in a later UI task and returns the file's current content.
     */
    public String saveDiffContentToLocal(String path, Project project) {
        String saveContent = "";
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView != null) {
            if (diffView.isOriginalContent()) {
                saveContent = diffView.updateFileContent(path);
                diffView.dispose();
            } else {
                VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                if (fileByPath != null && fileByPath.exists()) {
                    log.info("open file {} after save generate content", path);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    });
                }
                saveContent = FileUtils.getFileContent(fileByPath, project);
            }
        }
        return saveContent;
    }

    /**
     * Hands the diff view the current document text and the model's full replacement, so it can
     * update its agent output info for dotting. Empty content stops early. A path that does not
     * resolve, or that has no document, leaves the original text as "".
     */
    public void replaceCodeLine(ModelOutPut item, RequestDottingInfoBuilder requestDottingInfo, Project myProject,
                                DiffView diffView) {
        JSONObject arguments = item.getArguments();
        String originFilePath = arguments.getString("path");
        String content = arguments.getString("content");
        if (StringUtils.isEmpty(content)) {
            log.error("replaceCodeLine, content is null");
            return;
        }
        // 获取原始文件内容
        String targetText = "";
        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);
        if (srcFile != null) {
            // Document access needs read access, so the lookup runs inside ReadAction.compute.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance()
                    .getDocument(srcFile));
            if (originDocument != null) {
                targetText = originDocument.getText();
            }
        }
        // 获取模型改写后的变化
        String modelOutputContent = arguments.getString("content");
        if (StringUtils.isBlank(modelOutputContent)) {
            log.error("replaceCodeLine, modelOutputContent is null");
            return;
        }
        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, modelOutputContent);
    }

    /**
     * Returns a line count as a string. For replace_in_file, it sums what
     * DottingUtil.getContentLine returns for each REPLACE half of the diff, so halves giving "3"
     * and "2" yield "5", and a missing diff yields "0". For any other tool, it counts the lines of
     * content, or returns "0" when content is blank.
     */
    public String updateCodeLine(ModelOutPut item, String toolName) {
        JSONObject arguments = item.getArguments();
        if (ToolsType.REPLACE_IN_FILE.getToolName().equals(toolName)) {
            if (arguments == null || StringUtils.isEmpty(arguments.getString("diff"))) {
                return "0";
            }
            String diff = arguments.getString("diff");
            List<String> contentList = extractContent(diff);
            int codeLine = 0;
            for (String content : contentList) {
                // Blank replacement parts add nothing, so a block that only deletes code counts as
                // 0 lines.
                codeLine += StringUtils.isNotBlank(content) ? Integer.parseInt(DottingUtil.getContentLine(content)) : 0;
            }
            return String.valueOf(codeLine);
        } else {
            String content = arguments.getString("content");
            return StringUtils.isNotBlank(content) ? DottingUtil.getContentLine(content) : "0";
        }
    }

    // 抽取其中的所有需要修改的内容块
    public List<String> extractContent(String input) {
        try {
            List<String> contents = new ArrayList<>();
            Matcher matcher = DIFF_PATTERN.matcher(input);
            while (matcher.find()) {
                String content = matcher.group(1);
                int separatorIndex = content.indexOf("=======");
                if (separatorIndex >= 0) {
                    // Example: a captured group "\nold\n=======\nnew\n" yields "\nnew\n", with its
                    // leading newline.
                    contents.add(content.substring(separatorIndex + "=======".length()));
                }
            }
            return contents;
        } catch (Exception e) {
            log.error("extractContent error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Stores the recounted cases as accepted and moves the DT workflow into its fix stage. It then
     * saves on the UI thread and, outside GoLand, registers a daemon listener that collects
     * compile messages for the written test file.
     */
    private void dtAgentAccept(JSONObject messageObj, Project project, String filePath, String testFileContent) {
        int modelGenCaseNums = DTAgentService.countGenCaseNums(messageObj, project, testFileContent);
        //校验当前模型真实生成的用例数量
        DTAgentPersistentState.getInstance(project).setUtAcceptedCasesCount(modelGenCaseNums);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // The stage is read before setStage(FIX) can overwrite it, so the MUTATION and
        // INCR_GENERATE checks below still see the stage from before the accept.
        Stage stage = workFlowContext.getStage();
        WorkFlowVersion workFlowVersion = workFlowContext.getWorkFlowVersion();
        if (workFlowVersion == null || workFlowVersion == WorkFlowVersion.V1) {
            // 老版本
            workFlowContext.setStage(Stage.FIX);
        }
        // The fix stage defaults to "dt_fix" and becomes "mut_fix" only after a mutation stage.
        workFlowContext.setFixStage("dt_fix");
        if (stage == Stage.MUTATION) {
            workFlowContext.setMutationOver(true);
            workFlowContext.setFixStage("mut_fix");
        } else if (stage == Stage.INCR_GENERATE) {
            workFlowContext.setIncrementalOver(true);
        }
        // 保存文件后，监听编译结果
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                FileParam fileParam = new FileParam(project, filePath);
                // The test file's text is stored before saveGenerateContent writes, so the version
                // from before the write stays in the persistent state.
                DTAgentPersistentState.getInstance(project).setOriTestFileContent(fileParam.getTestFileContent());
                ToolResult toolResult = saveGenerateContent(messageObj, project);
                if (CommonUtil.isInGoLand()) {
                    DTAgentService.sendResponseToFrontend(project);
                    return;
                }
                // The ToolResult stores its result as a JSON string, and its excResult field holds
                // the saved content that the compile listener needs.
                String excResult = JSONObject.parseObject(toolResult.getResult()).getString("excResult");
                DTMessage dtMessage = new DTMessage(messageObj);
                dtMessage.setFilePath(filePath);
                dtMessage.setInnerClassName(DTAgentPersistentState.collectInnerClassName(project));
                dtMessage.setMethodName(DTAgentPersistentState.collectMethodName(project));
                dtMessage.setParamTypes(DTAgentPersistentState.collectParamTypes(project));
                dtMessage.setWriteToFileContent(excResult);
                dtMessage.setTestFilePath(PathUtil.replacePath(dtMessage.getFilePath()));
                FileParam param = new FileParam(project, filePath);
                // The listener is bound to the test VirtualFile of a new FileParam built for the
                // same path.
                MyDaemonListener.createMyDaemonListener(project, param.getTestVirtualFile(),
                        dtMessage.getJSONDtMessage(),
                        "GET_COMPILE_MESSAGE_AFTER_ACCEPT");
            } catch (Exception e) {
                log.error("dt write to file", e);
            }
        });
    }

    /**
     * In GoLand it only answers the frontend. In IntelliJ it stops incremental generation, resets
     * the accepted count to 0, closes the diff, starts the local fix after refusal, dots an empty
     * result and sets the reject flag. In any other IDE it does nothing.
     */
    private void dtAgentReject(JSONObject messageObj, Project project, String filePath) {
        if (CommonUtil.isInGoLand()) {
            ApplicationManager.getApplication().invokeLater(() -> DTAgentService.sendResponseToFrontend(project));
        } else if (CommonUtil.isInIntellij()) {
            // 拒绝生成，终止流程
            if (WorkFlowContext.getInstance(project).getStage() == Stage.INCR_GENERATE) {
                // Only an INCR_GENERATE stage is cleared. Other stages stay as they were.
                WorkFlowContext.getInstance(project).setStage(null);
            }
            //清除之前的缓存值
            DTAgentPersistentState.getInstance(project).setUtAcceptedCasesCount(0);
            log.info("reject write to file");
            DiffView diffView = AgentService.getInstance(project).getDiffView();
            if (diffView != null) {
                diffView.closeDiff();
            }
            DTMessage dtMessage = new DTMessage(filePath, DTAgentPersistentState.collectInnerClassName(project),
                    DTAgentPersistentState.collectMethodName(project),
                    DTAgentPersistentState.collectParamTypes(project),
                    PathUtil.replacePath(filePath));
            DTAgentWorkflow.localFixAfterRefuse(dtMessage, project);

            // UT拒绝打点
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                dotSave(messageObj, "", project, false);
            });
            // The flag is set right after the dotting task is submitted, so that task may run
            // before or after the flag changes.
            DTAgentPersistentState.getInstance(project).setRejectDot(true);
        }
    }

    /**
     * In GoLand it writes the raw content argument straight to the path through
     * DataPreprocessUtils. In IntelliJ it saves whatever the diff view holds and reopens the file
     * in a later UI task. In any other IDE the result is left unset.
     */
    private void dtAgentSave(AtomicReference<String> result, Project project, JSONObject arguments) {
        String path = arguments.getString("path");
        // Goland命令行调用write_to_file把整个content写到本地
        if (CommonUtil.isInGoLand()) {
            String utContent = (String) arguments.get("content");
            DataPreprocessUtils.writeUtToFile(project, path, utContent);
            result.set(utContent);
        } else if (CommonUtil.isInIntellij()) {
            result.set(saveDiffContentToLocal(path, project));
            // 写入文件后，重新打开文件，触发编译
            ApplicationManager.getApplication().invokeLater(() -> {
                VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                if (fileByPath != null && fileByPath.exists()) {
                    log.info("open file {} after save generate content", path);
                    FileEditorManager.getInstance(project).openFile(fileByPath, true);
                    refreshOpenFiles();
                }
            });
        }
    }

    // @NotNull参数为空时抛出IllegalArgumentException
    private static void reportNullArgument(int index) {
        // The index argument is not used. The message always names the project parameter of
        // getInstance.
        String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project",
                "com/huawei/snap/chat/tool/WriteToFileTool", "getInstance");
        throw new IllegalArgumentException(message);
    }
}
