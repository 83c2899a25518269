/*
 * Collects the streamed answers of a batch of unit-test generation requests, with one slot per
 * batch task parameter, and runs a post-processing step when the stream ends. handleFirstToken
 * stores each answer's prompt, and handleDone marks its slot done. handleDone runs utPostProcess
 * once every slot is done; otherwise beforeLineFinish runs it on the partial results, so a fully
 * done batch is not processed twice. Subclasses use getCodeMap and buildContentMap to key the
 * finished code by the execution path quoted in each prompt, then use getFileContent and
 * saveAndOpenFile to merge, write and show the test file.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class CommonBatchUtLineHandler extends StreamLineHandler {
    /**
     * Captures the text between triple backticks that follows the heading and a literal
     * backslash-n pair, because prompts carry their newlines escaped; the lazy group stops at the
     * first closing fence.
     */
    private static final Pattern PATTERN = Pattern.compile("#### 目标执行路径\\\\n```(.*?)```");
    /**
     * The two-character escaped newline, a backslash followed by n, not a real line break.
     */
    private static final String NEW_LINE = "\\n";
    /**
     * Length of NEW_LINE, which is how many characters are cut for each stripped escape.
     */
    private static final int SUB_STRING_NUMBER = 2;
    protected ProgressIndicator indicator;
    /**
     * Taken from the first task's test_FilePath and defaulting to empty; when it is empty or
     * unset, saveAndOpenFile returns without writing.
     */
    protected String testFileTargetPath;

    /**
     * One slot per batch task, addressed by StreamResponse.getIndex(); the size is fixed when the
     * handler is built.
     */
    protected List<StreamResult> streamResults;


    public CommonBatchUtLineHandler(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, body);
        this.indicator = indicator;
        // When there are no task parameters, neither the slots nor the target path are set.
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        if (CollectionUtils.isNotEmpty(batchTaskParameters)) {
            initResults(batchTaskParameters.size());
            testFileTargetPath = batchTaskParameters.get(0).getOrDefault("test_FilePath", "").toString();
        }

    }

    /**
     * Leaves the indicator unset, so isStop and stop do nothing, and leaves testFileTargetPath
     * unset.
     */
    public CommonBatchUtLineHandler(Project project, QuestionBodyData body) {
        super(project, body);
        initResults(body.getBatchTaskParameters().size());
    }

    public List<StreamResult> getResultContent() {
        return streamResults;
    }


    /**
     * Per-task accumulator holding the answer text filled in by
     * CommonBatchUtLineUtil.handleContent, the prompt from the first token, and whether the done
     * event arrived.
     */
    @Data
    public static class StreamResult {
        String content;
        String prompt;
        boolean isDone;
    }

    /**
     * Prefills the list so the handlers can update any slot with get(index) instead of adding to
     * it.
     */
    protected void initResults(int size) {
        streamResults = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            streamResults.add(new StreamResult());
        }
    }

    @Override
    public boolean isStop() {
        // checkCanceled throws a ProcessCanceledException once the progress is cancelled, which is
        // how cancellation leaves the stream; otherwise this always reports that it is not
        // stopped.
        if (indicator != null) {
            indicator.checkCanceled();
        }
        return false;
    }

    @Override
    public void stop() {
        if (indicator != null) {
            indicator.cancel();
        }
    }

    @Override
    public void initTraceInfo(QuestionBodyData body) {
        CommonBatchUtLineUtil.initTraceInfo(body, traceInfo);
    }


    @Override
    protected boolean handleContent(StreamResponse response) {
        return CommonBatchUtLineUtil.handleContent(response, streamResults, project);
    }


    @Override
    protected boolean handleFirstToken(StreamResponse response) {
        // An index past the slot list is logged and shown to the user as a notification, then true
        // is returned and no slot is touched.
        int index = response.getIndex();
        if (index >= streamResults.size()) {
            error("index {} is wrong", index);
            NotificationUtil.error(project,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("index.is.wrong.line.tip", response.getPrompt()),
                    null);
            return true;
        }
        // An empty prompt does not overwrite a prompt that is already stored.
        if (StringUtil.isNotEmpty(response.getPrompt())) {
            streamResults.get(index).prompt = response.getPrompt();
        }
        return false;
    }

    @Override
    protected boolean handleDone(StreamResponse response) {
        if (response.getIndex() >= streamResults.size()) {
            error("index {} is wrong", response.getIndex());
            return true;
        }
        streamResults.get(response.getIndex()).isDone = true;
        info("Response[{}] done", response.getIndex());
        // Recounts the done slots on every event; with three tasks, the third done event triggers
        // post-processing and returns true, whatever order the events arrive in.
        if (streamResults.size() == streamResults.stream().filter(result -> result.isDone).count()) {
            info("All stream result done, start utcore process");
            utPostProcess();
            return true;
        }

        return false;
    }

    @Override
    protected void beforeLineFinish() {
        // Runs post-processing on partial results when the stream finishes early; when every slot
        // is done, handleDone has already run it, so it is skipped here.
        if (streamResults.size() != streamResults.stream().filter(result -> result.isDone).count()) {
            info("All stream result not done, start utcore process");
            utPostProcess();
        }
    }

    @Override
    String wrapLog(String msg) {
        return msg;
    }

    /**
     * Returns the trimmed path text from the prompt, or an empty string when the heading is
     * absent; getCodeMap files prompts without a path under that empty key.
     */
    public String getBranchPathString(String message) {
        Matcher matcher = PATTERN.matcher(message);

        if (matcher.find()) {
            return removeLeadingTrailingNewlines(matcher.group(1).trim());
        }
        return "";
    }

    /**
     * 去除字符串两端的\n
     * 不能用strip()方法去，因为这里的\n不是Linux意义上的换行符
     */
    public String removeLeadingTrailingNewlines(String str) {
        if (StringUtils.isEmpty(str)) {
            return StringUtils.EMPTY;
        }
        // Example: backslash-n, backslash-n, abc, backslash-n loses two pairs at the front and one
        // at the back, leaving abc.
        String localStr = str;
        while (localStr.startsWith(NEW_LINE)) {
            localStr = localStr.substring(SUB_STRING_NUMBER);
        }
        while (localStr.endsWith(NEW_LINE)) {
            localStr = localStr.substring(0, localStr.length() - SUB_STRING_NUMBER);
        }
        return localStr;
    }

    /**
     * The base step only logs the collected slots; subclasses extend it and call super first.
     */
    protected void utPostProcess() {
        log.info("CommonRequestLineHandler content is {}", getResultContent());
    }

    public void saveAndOpenFile(String fileContents) {
        if (StringUtil.isEmpty(testFileTargetPath)) {
            error("Save test file[{}] fail", testFileTargetPath);
            return;
        }
        // The file is written, then the virtual file system is forced to refresh so that the
        // editor and the later loadText see the new text.
        File testFile = new File(testFileTargetPath);
        FileUtils.writeFile(testFile, fileContents);
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));
        openFile(testFileTargetPath);
        // The notification's action is labelled with the path and reopens the file when clicked.
        NotificationUtil.info(project, I18nBundle.message("utbot.batch.label.text"), "", new NotificationAction(testFileTargetPath) {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                openFile(testFileTargetPath);
            }
        });
        // 将临时文件保存下来
        try {
            // Reads the written file back and keeps a copy keyed by the answer id before reporting
            // the batch event; a read failure is only logged and skips both steps.
            String testFileContent = VfsUtil.loadText(FileUtils.getVirtualFile(new File(testFileTargetPath), true));
            com.huawei.snap.chat.util.FileUtils.saveTempUtFile(project, traceInfo.answerId, testFileTargetPath, testFileContent);
            // 埋点上报
            BatchUTDottingUtil.BatchUtDottingToAgent(project, traceInfo.answerId);
        } catch (IOException e) {
            error("Read ut tmp file error");
        }
    }

    public Optional<String> getFileContent(Map<String, String> testContentMap) {
        // The merge runs inside a write command on the project, and its Optional is returned as
        // is.
        return WriteCommandAction.runWriteCommandAction(project, (Computable<Optional<String>>) () -> CppPostProcessUtil.mergeTestContentWithPostProcess(testContentMap, project));
    }

    @NotNull
    public Map<String, String> getCodeMap() {
        // Keeps only done slots that have both a prompt and content. Each key is the slot's path
        // string and each value is the code block taken from the Markdown answer; when two slots
        // share a path, the later one wins.
        Map<String, String> map = streamResults.stream().filter(v -> v != null
                        && v.isDone
                        && StringUtils.isNotEmpty(v.getPrompt())
                        && StringUtils.isNotEmpty(v.getContent()))
                .collect(Collectors.toMap(
                        v -> CommonBatchUtLineHandler.this.getBranchPathString(v.getPrompt()),
                        v -> PostProcessUtils.getCodeBlockFromMd(v.content),
                        (k, v) -> v));
        return map;
    }

    public Map<String, String> buildContentMap(Map<String, String> codeMap) {
        Map<String, String> testContentMap = new HashMap<>();
        // Returns an empty map when there are no task parameters or when the first task has no
        // source_method_branch_instructs.
        if (body.getBatchTaskParameters() == null ||
                body.getBatchTaskParameters().isEmpty() ||
                body.getBatchTaskParameters().get(0).get("source_method_branch_instructs") == null) {
            return testContentMap;
        }
        try {
            Map<String, String> sourceMethodBranchInstructs = (Map<String, String>) body.getBatchTaskParameters().get(0).get("source_method_branch_instructs");
            // The answer whose prompt has no path becomes the all entry, which may be null.
            testContentMap.put("all", codeMap.get(""));
            sourceMethodBranchInstructs.forEach((k, v) -> {
                // Instruction keys hold real newlines while codeMap keys hold escaped ones, so
                // each key is converted before lookup; a match maps the instruction's value to
                // that code.
                String key = replaceNewLineString(k);
                if (codeMap.containsKey(key) && !StringUtils.isEmpty(codeMap.get(key))) {
                    testContentMap.put(v, codeMap.get(key));
                } else {
                    debug("match brach error,key is {},codeMap is {}", k,codeMap);
                }
            });
        } catch (Exception e) {
            // A failed cast or lookup is only logged, and whatever was filled so far is returned.
            log.warn("Failed to get source_method_branch_instructs");
        }
        return testContentMap;
    }

    protected String replaceNewLineString(String context) {
        // Turns each real newline into backslash-n to match the escaped form used in prompts; for
        // example, a, newline, b becomes a, backslash-n, b.
        return StringUtils.isEmpty(context) ? StringUtils.EMPTY : context.replaceAll("\n", "\\\\n");
    }

    /**
     * 打开文件
     */
    public void openFile(String filePath) {
        // Opening waits for the UI thread and runs only when no modal dialog is showing; a path
        // with no virtual file is skipped.
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFile file = FileUtils.getVirtualFile(new File(filePath), true);
            if (file != null) {
                FileUtils.openFile(file, project);
            }
        }, ModalityState.NON_MODAL);
    }
}
