/*
 * Generates unit tests for a folder one Java file at a time. Each per-file map of methods to task
 * parameters becomes one batch request body, and generateFile blocks on the fileDone latch until
 * that file's stream ends, fails or times out, and only then is the next file sent. The body,
 * handler and latch are shared with the stream and error callbacks, so generateFile replaces the
 * latch and sets the body and handler before it calls request(). The beforeRequest and error paths
 * count the latch down, so a refused or failed request does not hold the loop for the full
 * timeout.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.request.ChatRequestType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Unit-test generation of a folder with the model: the testable methods of each Java file are
 * sent as one batch request, one file after the other, and each answer is merged into the test
 * file of its class.
 */
public class DirUtManager extends BaseSseManager {
    /**
     * Longest wait for the answer of one file before the next file is sent.
     */
    private static final long FILE_TIMEOUT_MINUTES = 10;

    /**
     * One entry per file. buildBody changes each parameter map in place by adding the test file
     * path to it.
     */
    private List<Map<PsiMethod, Map<String, Object>>> methodsInfo = new ArrayList<>();

    /**
     * Starts at count zero, so a countDown before any file is sent has no effect. It is volatile
     * because callbacks on other threads read the latch that generateFile replaces for each file.
     */
    private volatile CountDownLatch fileDone = new CountDownLatch(0);

    public DirUtManager(@NotNull Project project) {
        super(project);
    }

    public static DirUtManager getInstance(@NotNull Project project) {
        return project.getService(DirUtManager.class);
    }

    /**
     * Forgets the methods of an earlier run.
     */
    public void resetData() {
        methodsInfo = new ArrayList<>();
    }

    /**
     * The methods to generate for, one map (method to its task parameters) per file.
     */
    public void setMethodsInfo(List<Map<PsiMethod, Map<String, Object>>> methodsInfo) {
        // Only the list is copied; the per-file maps and their parameter maps stay shared with the
        // caller.
        this.methodsInfo = methodsInfo == null ? new ArrayList<>() : new ArrayList<>(methodsInfo);
    }

    /**
     * Generates the tests of every file in a background task; the user is told how many files were
     * done.
     */
    public void generateUt() {
        // The snapshot means resetData or setMethodsInfo called during the run leave this loop's
        // files unchanged.
        List<Map<PsiMethod, Map<String, Object>>> files = new ArrayList<>(methodsInfo);
        new Task.Backgroundable(project, I18nBundle.message("ut.generate.unit.test"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                int done = 0;
                for (Map<PsiMethod, Map<String, Object>> file : files) {
                    // Cancellation is checked only between files; a file already sent is waited
                    // for until its answer, its failure or the timeout.
                    if (indicator.isCanceled()) {
                        break;
                    }
                    // True means the request was sent and the wait ended without an interrupt, so
                    // a file that timed out or whose request failed is still counted.
                    if (generateFile(file, indicator)) {
                        done++;
                    }
                }
                info("Folder generation done: {} of {} files", done, files.size());
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("utbot.batch.label.text") + " " + done + "/" + files.size(), null);
            }
        }.queue();
    }

    /**
     * Sends the batch of one file and waits for its answer; false when nothing was sent.
     */
    private boolean generateFile(Map<PsiMethod, Map<String, Object>> methods, ProgressIndicator indicator) {
        // buildBody touches PSI, which needs a read action because this runs on a background
        // thread.
        Optional<QuestionBodyData> questionBody = ReadAction.compute(() -> buildBody(methods));
        if (questionBody.isEmpty()) {
            return false;
        }
        TruncateUtil.truncate(questionBody.get(), project);
        // The latch is replaced before request() so this file's callbacks count down this latch
        // and not the previous file's.
        fileDone = new CountDownLatch(1);
        this.body = questionBody.get();
        this.handler = new BatchUTLineHandler(project, indicator, questionBody.get()) {
            private boolean processed;

            @Override
            public void utPostProcess() {
                processed = true;
                super.utPostProcess();
            }

            /**
             * The file is done once its answers were processed and the stream read that ended them
             * is over, so the next file's handler is not touched by this stream.
             */
            @Override
            public void streamFinished() {
                super.streamFinished();
                // A stream that ends before utPostProcess ran leaves the latch up, so the wait
                // lasts until the timeout.
                if (processed) {
                    fileDone.countDown();
                }
            }
        };
        request();
        try {
            if (!fileDone.await(FILE_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                error("No answer for {} in time", questionBody.get().getBatchTaskParameters().get(0).get("cls"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private Optional<QuestionBodyData> buildBody(Map<PsiMethod, Map<String, Object>> methods) {
        if (methods.isEmpty()) {
            return Optional.empty();
        }
        // The class of the first method picks the test file for the whole batch, so all methods in
        // the map are taken to belong to that class.
        PsiClass psiClass = methods.keySet().iterator().next().getContainingClass();
        Optional<File> testFile = FileUtil.getTestFile(psiClass);
        // With no test file nothing is sent; generateFile returns false and the file is not
        // counted.
        if (testFile.isEmpty()) {
            return Optional.empty();
        }
        List<Map<String, Object>> tasks = new ArrayList<>();
        Map<Map<String, Object>, PsiMethod> taskToMethod = new HashMap<>();
        methods.forEach((method, parameters) -> {
            // The path is added before the map is put into taskToMethod, because that HashMap
            // hashes the map by its content; changing a parameter map after the put would make
            // lookups by it fail.
            parameters.put("test_FilePath", testFile.get().getPath());
            tasks.add(parameters);
            taskToMethod.put(parameters, method);
        });
        QuestionBodyData questionBody = new QuestionBodyData();
        questionBody.setAttempt(1);
        questionBody.setQuestion("");
        questionBody.setTask(MenuTaskEnum.UT.getType());
        questionBody.setBatchTaskParameters(tasks);
        questionBody.setTaskParameterToPsiMethod(taskToMethod);
        questionBody.setUserId(LoginService.getInstance().getId());
        questionBody.setClient("IDE");
        questionBody.setMasterBody(new HashMap<>());
        // The per-method parameters travel in the batch list, so the single-task parameters and
        // the master body stay empty.
        questionBody.setTaskParameters(new HashMap<>());
        return Optional.of(questionBody);
    }

    @Override
    protected RequestParam initRequestParam() {
        // Each file gets a new trace id. The body field is serialized when this is called, so
        // generateFile sets it beforehand.
        return new RequestParam(TsBotServiceUtil.getNewTraceId(), EnvUtils.getProperty(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL),
                JSON.toJSONString(body), I18nBundle.message("ut.generate.unit.test"));
    }

    @Override
    protected void startAnswer(RequestParam param) {
        BatchUtManager.LineBuffer lines = new BatchUtManager.LineBuffer();
        // Chunks go through the line buffer, and only text it reports as complete is read as a
        // stream. An error releases the latch so the next file can be sent.
        RequestService.getInstance(project).applySseSyncPostForChat(
                param.getRequestId(), param.getUrl(), param.getBody(),
                buffer -> lines.complete(buffer).ifPresent(text -> startInStream(new BufferedReader(new StringReader(text)))),
                error -> {
                    onFailed("Folder request failed: {}", error.getMessage());
                    fileDone.countDown();
                },
                param.getTaskTitle(), ChatRequestType.CHAT_REQUEST.getType());
    }

    @Override
    protected boolean beforeRequest() {
        boolean ready = super.beforeRequest();
        if (!ready) {
            // A refused request never reaches the stream, so the latch is released here to end the
            // wait at once.
            fileDone.countDown();
        }
        return ready;
    }

    @Override
    String wrapLog(String temp) {
        return "[DirUtManager] " + temp;
    }
}
