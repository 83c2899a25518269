/*
 * Drives the DT-agent task once a test file exists. compileGeneratorV2 compiles the file and
 * either finishes or starts a fix round through modelFix, which posts a fix question to the chat;
 * nextModelFix continues rounds in enhanced mode, and fixAndCompileByUserExtend re-checks a user's
 * edit. Shared state lives in the per-project WorkFlowContext (test file, fix round, error text,
 * stage, mode) and DTAgentPersistentState (paths, contents, end status). Where an ending path sets
 * the end status it does so before sendCompleteMessage, because that message reads it, and
 * responseDoneFunction comes last.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The steps of the DT-agent workflow after the model wrote a test file: compile it, let the model
 * fix the compile errors (at most WorkFlowContext.MAX_FIX_ROUNDS rounds), or take the user's own
 * fix, then report the result and end the task.
 */
public final class Workflow {
    private Workflow() {
    }

    /**
     * Compiles the accepted test file. Without errors the task is complete; with errors the model
     * is asked to fix them, until the rounds are used up.
     */
    public static void compileGeneratorV2(JSONObject messageObj, Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        DTMessage dtMessage = new DTMessage(messageObj);
        // The path comes from the message when it names one, else it is derived from the source
        // path, so every later step works on the same file.
        String testFilePath = testFilePath(dtMessage, state);
        PsiFile testFile = FileUtils.getPsiFile(new File(testFilePath), project);
        // A missing test file is only logged: nothing is sent to the page and no end is reported.
        if (testFile == null) {
            LogUtil.error("[DT-Agent] test file {} not found", testFilePath);
            return;
        }
        context.setTestFile(testFile);
        String text = ReadAction.compute(testFile::getText);
        // The first compiled text is kept only while the field is null or empty, so later rounds
        // do not overwrite the model's first version.
        if (context.getGenTestFile() == null || context.getGenTestFile().isEmpty()) {
            context.setGenTestFile(text);
        }
        List<UTErrorMsg> errors = CompileUtil.getErrors(testFile);
        if (errors.isEmpty()) {
            state.setFinalTestFileContent(text);
            // A fix round above zero means the model changed the file at least once; with zero
            // rounds the end status is left as it was.
            if (context.getFixRound() > 0) {
                state.setTaskEndProcess(context.isEnhancedFixMode()
                        ? DTEndStatus.ENHANCED_MODEL_FIXED.getName() : DTEndStatus.FIRST_MODEL_FIXED.getName());
            }
            SendMessageUtil.sendProcedureMessage(project, resultMessage(testFilePath, errors), "compile_success");
            SendMessageUtil.sendCompleteMessage(project, testFilePath);
            responseDoneFunction(project);
            return;
        }
        // The error text is stored so that modelFix can put it into the fix question, one "line N:
        // message" entry per error.
        context.setErrorMsg(errorText(errors));
        SendMessageUtil.sendProcedureMessage(project, resultMessage(testFilePath, errors), "compile_failed");
        // fixRound counts rounds already started and modelFix raises it before asking, so starting
        // from 0 this allows exactly MAX_FIX_ROUNDS model fixes before the task ends as failed.
        if (context.getFixRound() < WorkFlowContext.MAX_FIX_ROUNDS) {
            // The original message is passed on so modelFix resolves the same test file path.
            modelFix(dtMessage.getJSONDtMessage(), project);
        } else {
            state.setTaskEndProcess(DTEndStatus.COMPILE_FAILED.getName());
            SendMessageUtil.sendCompleteMessage(project, testFilePath);
            responseDoneFunction(project);
        }
    }

    /**
     * Asks the model to fix the compile errors of the test file.
     */
    public static void modelFix(JSONObject messageObj, Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        DTMessage dtMessage = new DTMessage(messageObj);
        String testFilePath = testFilePath(dtMessage, state);
        // The test file stored by the last compile is reused; the path lookup is the fallback.
        PsiFile testFile = context.getTestFile() != null ? context.getTestFile()
                : FileUtils.getPsiFile(new File(testFilePath), project);
        // Without a file the fix question carries empty test code.
        String testCode = testFile == null ? "" : ReadAction.compute(testFile::getText);
        // The round is counted before the question is sent, so a round counts even if the model
        // never answers.
        context.setFixRound(context.getFixRound() + 1);
        context.setStage(Stage.FIX);
        askModel(project, "Fix the compile errors of the unit test " + new File(testFilePath).getName(),
                fixParameters(context, state, testFilePath, testCode));
    }

    /**
     * The next fix round in enhanced mode, from the errors kept in the context.
     */
    public static void nextModelFix(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // The mode is set before the limit check, so a later clean compile is recorded as an
        // enhanced fix.
        context.setEnhancedFixMode(true);
        // The same limit as in compileGeneratorV2 ends the task as failed instead of asking again.
        if (context.getFixRound() >= WorkFlowContext.MAX_FIX_ROUNDS) {
            DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
            state.setTaskEndProcess(DTEndStatus.COMPILE_FAILED.getName());
            String path = context.getTestFile() == null ? "" : context.getTestFile().getVirtualFile().getPath();
            SendMessageUtil.sendCompleteMessage(project, path);
            responseDoneFunction(project);
            return;
        }
        // An empty message carries no paths, so testFilePath falls back to the stored source path,
        // while the test code still comes from the stored test file.
        modelFix(new JSONObject(), project);
    }

    /**
     * After the user fixed the test file: compiles it and reports the result to the page; without
     * errors the task ends as fixed locally.
     */
    public static void fixAndCompileByUserExtend(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        // The test path is always derived from the stored source path, for example
        // "/p/src/main/java/a/Foo.java" gives "/p/src/test/java/a/FooTest.java".
        String testFilePath = PathUtil.replacePath(state.getFilePath());
        PsiFile testFile = FileUtils.getPsiFile(new File(testFilePath), project);
        // No test file means nothing is compiled or reported.
        if (testFile == null) {
            return;
        }
        context.setTestFile(testFile);
        List<UTErrorMsg> errors = CompileUtil.getErrors(testFile);
        JSONObject result = resultMessage(testFilePath, errors);
        if (errors.isEmpty()) {
            state.setTaskEndProcess(DTEndStatus.LOCAL_FIXED.getName());
            state.setFinalTestFileContent(ReadAction.compute(testFile::getText));
            SendMessageUtil.sendProcedureMessage(project, result, "compile_success");
            SendMessageUtil.sendCompleteMessage(project, testFilePath);
            responseDoneFunction(project);
        } else {
            context.setErrorMsg(errorText(errors));
            SendMessageUtil.sendProcedureMessage(project, result, "compile_failed");
        }
    }

    /**
     * Records the test file the user accepted and reports the acceptance.
     */
    public static void doAcceptSave(JSONObject messageObj, Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        String testFilePath = testFilePath(new DTMessage(messageObj), state);
        PsiFile testFile = FileUtils.getPsiFile(new File(testFilePath), project);
        // The final content is recorded only when the file is found, so an earlier value stays
        // otherwise.
        if (testFile != null) {
            state.setFinalTestFileContent(ReadAction.compute(testFile::getText));
        }
        ChatMessageManager manager = ChatMessageManager.getInstance(project);
        Map<Object, Object> dotParams = new HashMap<>();
        dotParams.put("utAcceptedCasesCount", state.getUtAcceptedCasesCount());
        dotParams.put("taskEndProcess", state.getTaskEndProcess());
        Consumers.FINAL_ACCEPT.accept(project, manager.getAnswerId(), manager.getMyChatId(), dotParams);
    }

    /**
     * Ends the task: reports the request with the original and final test files and marks the
     * answer done.
     */
    public static void responseDoneFunction(Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        ChatMessageManager manager = ChatMessageManager.getInstance(project);
        JSONObject dotParams = new JSONObject();
        dotParams.put("taskEndProcess", state.getTaskEndProcess());
        dotParams.put("codeGenerateCaseNums", state.getCodeGenerateCaseNums());
        dotParams.put("fixRound", WorkFlowContext.getInstance(project).getFixRound());
        // Only a RuntimeException from the report is caught and logged, so SET_DONE still runs
        // after a failed report.
        try {
            Consumers.DOT_REQUEST.accept(project, manager.getAnswerId(), manager.getMyChatId(), dotParams,
                    System.currentTimeMillis());
        } catch (RuntimeException e) {
            LogUtil.warn("[DT-Agent] dot request failed: {}", e.getMessage());
        }
        Consumers.SET_DONE.accept(project);
    }

    /**
     * Puts the test file back as it was before the task and tells the page.
     */
    public static void finalRollback(JSONObject messageObj, Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        String testFilePath = testFilePath(new DTMessage(messageObj), state);
        File file = new File(testFilePath);
        // The content from before the task is written back, then the virtual file is refreshed so
        // the IDE sees the restored text.
        FileUtils.writeFile(file, state.getOriTestFileContent());
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(file, true));
        state.setRejectDot(true);
        JSONObject message = new JSONObject();
        message.put("testFilePath", testFilePath);
        SendMessageUtil.sendProcedureMessage(project, message, "rollback");
    }

    /**
     * The test path is chosen in this order: the message's testFilePath, then the message's
     * filePath mapped by replacePath, then the stored filePath mapped the same way.
     */
    private static String testFilePath(DTMessage dtMessage, DTAgentPersistentState state) {
        if (dtMessage.getTestFilePath() != null && !dtMessage.getTestFilePath().isEmpty()) {
            return dtMessage.getTestFilePath();
        }
        String filePath = dtMessage.getFilePath() != null && !dtMessage.getFilePath().isEmpty()
                ? dtMessage.getFilePath() : state.getFilePath();
        return PathUtil.replacePath(filePath);
    }

    private static Map<String, Object> fixParameters(WorkFlowContext context, DTAgentPersistentState state,
            String testFilePath, String testCode) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("fixStage", context.getFixStage());
        parameters.put("filePath", state.getFilePath());
        parameters.put("test_FilePath", testFilePath);
        parameters.put("test_code", testCode);
        parameters.put("error_message", context.getErrorMsg());
        JSONObject dotParam = new JSONObject();
        dotParam.put("compileMessage", context.getErrorMsg());
        // The count is the number of lines in the error text, one per error as errorText joins
        // them, so two errors give "2".
        dotParam.put("compileErrorCount", String.valueOf(context.getErrorMsg().split("\n").length));
        parameters.put("dtDotParam", dotParam.toJSONString());
        return parameters;
    }

    /**
     * Sends a DT-agent question to the chat, as the page would.
     */
    static void askModel(Project project, String question, Map<String, Object> taskParameters) {
        // The question is shaped like one the page sends, with the DT-Agent id, the "dt-generate"
        // menu task and the fix parameters, and it goes to the ADD_QUESTION consumer.
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        message.put("value", question);
        message.put("agentId", "DT-Agent");
        message.put("menuTask", "dt-generate");
        message.put("taskParameters", new JSONObject(taskParameters));
        Consumers.ADD_QUESTION.accept(project, message.toJSONString());
    }

    /**
     * Each error becomes an object with line and message; a clean compile gives an empty errors
     * array.
     */
    private static JSONObject resultMessage(String testFilePath, List<UTErrorMsg> errors) {
        JSONObject message = new JSONObject();
        message.put("testFilePath", testFilePath);
        JSONArray list = new JSONArray();
        errors.forEach(error -> {
            JSONObject item = new JSONObject();
            item.put("line", error.getLineNum());
            item.put("message", error.getErrorMsg());
            list.add(item);
        });
        message.put("errors", list);
        return message;
    }

    private static String errorText(List<UTErrorMsg> errors) {
        return errors.stream().map(error -> "line " + error.getLineNum() + ": " + error.getErrorMsg())
                .collect(Collectors.joining("\n"));
    }
}
