/*
 * Starts a code-generation request from the editor and streams the answer to a subscriber.
 * generateCode checks the login, builds the question body and stamps the shared
 * ChatInStreamParameters with the start time and language. It then queues a background task, which
 * stores its arguments in the SpiritCompletionService singleton's CodeGenerationParams and asks
 * TsBotService for an answer. Each ByteBuffer received is decoded as UTF-8 and passed to
 * startInStream. Failures are turned into localized warnings and cancel the progress indicator.
 * The generation-finished event is published on the login-failure path and otherwise from a
 * finally block as generateCode returns.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.model.TsBotRespErrorType;
import com.huawei.codeelf.common.service.TsBotService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.code.completions.model.CodeGenerationParams;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.ui.settings.ChooseRetrievalOptions;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.code.util.EditorRequestUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code completion service.
 *
 */

public class GenerateServiceImpl implements GenerateService {

    private static final Logger log = LoggerFactory.getLogger(GenerateServiceImpl.class);

    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * Judgment of remote code snippet retrieval
     *
     * @return boolean
     */
    public static boolean isRemoteCodeSnippetSearchEnabled() {
        // Returns false on every call, so remote snippet retrieval is reported as off whatever the
        // settings hold.
        return false;
    }

    /**
     * Local code snippet retrieval is judged
     *
     * @return boolean
     */
    public static boolean isLocalCodeSnippetSearchEnabled() {
        // Enabled only when the stored setting equals the local_snippet_only option value. An
        // unset property gives null and equals(null) is false, so retrieval is off by default.
        return ChooseRetrievalOptions.local_snippet_only.value.equals(
                PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.thirdpartyapisearch")
        );
    }

    /**
     * Generate code
     */
    @Override
    public void generateCode(Editor editor, SubmitCompletionRequest submitCompletionRequest,
                             EditorRequest editorRequest, Flow.Subscriber<ReformatCompletion> subscriber,
                             ChatInStreamParameters chatInStreamParameters) {
        editorRequest.getProject();

        // Without a login no request is sent. The finished event is published here because this
        // return comes before the try, whose finally would otherwise publish it.
        if (!LoginService.getInstance().isLogin()) {
            CodeGenerationUtil.publishCodeGenerationFinished();
            NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), I18nBundle.message("login.required"));
            return;
        }

        try {
            // The language is resolved first because it feeds both the question body and
            // chatInStreamParameters.language.
            String language = EditorRequestUtil.getLanguage(editorRequest);
            QuestionBody questionBody = SpiritCompletionService.getInstance().createQuestionBody(
                    editorRequest, language, submitCompletionRequest);

            // 记录开始时间
            chatInStreamParameters.respStartTime = System.currentTimeMillis();
            log.info("Code respStartTime is:{}", chatInStreamParameters.respStartTime);
            // Cleared so that this run starts without the previous run's generation result.
            chatInStreamParameters.codeGenerationResult = null;
            chatInStreamParameters.language = language;
            // 启动线程加载答案
            backgroundAnswerTask(editor, editorRequest, subscriber, questionBody, chatInStreamParameters);

        } catch (ProcessCanceledException e) {
            // A cancellation closes the inlay tip and is rethrown, because the IntelliJ platform
            // expects ProcessCanceledException to propagate rather than be swallowed.
            log.error("Code generation task cancelled");
            SpiritCompletionService.getInstance().closeInlayTip(editor);
            throw e;
        } finally {
            // Task.queue returns without waiting, so this fires right after the background task is
            // queued, not when streaming completes.
            CodeGenerationUtil.publishCodeGenerationFinished();
        }
    }

    /**
     * Maps the error type carried by a TsBotException to a localized warning. Types not listed
     * fall back to the exception's own message, or to the generic failure text when that message
     * is blank. For example, a LIMITED_REQUEST error shows the request.limit message.
     */
    private static void handleTsBotException(EditorRequest editorRequest, TsBotException e) {
        log.error(e.getMessage(), e);
        String msg;
        TsBotRespErrorType errorType = e.getTsBotRespErrorType();
        switch (errorType) {
            case INVALID_DOMAIN:
                msg = I18nBundle.message("request.fail.check.romain");
                break;
            case INVALID_AUTHORIZATION:
                msg = I18nBundle.message("not.authorized");
                break;
            case INVALID_WHITELIST:
                msg = I18nBundle.message("request.fail.not.whitelist");
                break;
            case LIMITED_REQUEST:
                msg = I18nBundle.message("request.limit");
                break;
            case TIMEOUT:
                // 请求超时
                msg = I18nBundle.message("code.generation.request.timeout");
                break;
            default:
                msg = StringUtils.isBlank(e.getMessage())
                        ? I18nBundle.message("code.generation.request.fail") : e.getMessage();
        }
        NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), msg);
    }

    /**
     * 问答过程中异常处理
     *
     * @param e       exception
     * @param project current project
     */
    private static void handleCompletionError(Throwable e, Project project) {
        // The checks run in order and the first match wins. Timeouts get their own message.
        if (e instanceof UnknownHostException) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.fail.check.romain"));
        } else if (e instanceof TimeoutException) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("code.generation.request.timeout"));
        } else if (TsBotServiceUtil.isLimitedStatusCode(e)) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.limit"));
        } else if (TsBotServiceUtil.isNotWhileList(e)) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.fail.not.whitelist"));
        } else {
            String msg = I18nBundle.message("code.generation.request.fail");
            NotificationUtil.warnWithCodeGeneration(project, msg);
        }
    }

    /**
     * 后台任务
     *
     * @param editor              editor of currently opened file.
     * @param editorRequest       editorRequest of currently opened file.
     * @param subscriber          subscriber
     * @param questionBody        question body
     * @param chatInStreamParameters chatInStreamParameters
     */
    private void backgroundAnswerTask(final Editor editor,
                                      final EditorRequest editorRequest,
                                      final Flow.Subscriber<ReformatCompletion> subscriber,
                                      final QuestionBody questionBody,
                                      final ChatInStreamParameters chatInStreamParameters) {
        // Runs the request as a background progress task titled from the bundle, so generateCode
        // does not wait for the network.
        new Task.Backgroundable(editorRequest.getProject(), I18nBundle.message("code.generation.task.title")) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(false);
                // A request cancelled between queueing and start is dropped before any shared
                // state is touched or any request is made.
                if (editorRequest.isCancelled()) {
                    return;
                }

                CodeGenerationParams codeGenerationParams = SpiritCompletionService.getInstance().getCodeGenerationParams();
                // The service keeps one CodeGenerationParams object. It is created on first use
                // and reset in place afterwards, so later readers of the service see this run's
                // question, editor, editorRequest, indicator and subscriber.
                if (codeGenerationParams == null) {
                    SpiritCompletionService.getInstance().setCodeGenerationParams(new CodeGenerationParams(questionBody,
                            editor, editorRequest, indicator, subscriber));
                } else {
                    SpiritCompletionService.getInstance()
                            .getCodeGenerationParams().reset(questionBody, editor, editorRequest, indicator, subscriber);
                }

                try {
                    // getAnswer takes two callbacks: the first receives response data as a
                    // ByteBuffer, and the second receives a failure as a Throwable.
                    TsBotService.getInstance().getAnswer(editorRequest.getProject(), questionBody, message -> {
                        try {
                            startAnswer(message, editor, editorRequest, subscriber, indicator, chatInStreamParameters);
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                            String msg = I18nBundle.message("code.generation.request.fail");
                            SpiritCompletionService.getInstance().closeInlayTip(editor);
                            NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), msg);
                            indicator.cancel();
                        }
                    }, e -> {
                        // Only the message is logged here. The indicator is cancelled before the
                        // throwable is classified by handleCompletionError into a user warning.
                        log.error(e.getMessage());
                        indicator.cancel();
                        GenerateServiceImpl.handleCompletionError(e, editorRequest.getProject());
                    });
                } catch (TsBotException e) {
                    SpiritCompletionService.getInstance().closeInlayTip(editor);
                    GenerateServiceImpl.handleTsBotException(editorRequest, e);
                    indicator.cancel();
                }
            }
        }.queue();
    }

    /**
     * 响应流化开始后的处理
     *
     * @param message       问答信息
     * @param editor        editor of currently opened file
     * @param editorRequest editorRequest of currently opened file
     * @param subscriber    subscriber
     * @param indicator     indicator
     * @param chatInStreamParameters       chatInStreamParameters
     * @throws IOException exception
     */
    private void startAnswer(@NotNull ByteBuffer message,
                             Editor editor,
                             EditorRequest editorRequest,
                             Flow.Subscriber<ReformatCompletion> subscriber,
                             ProgressIndicator indicator,
                             ChatInStreamParameters chatInStreamParameters)
            throws IOException {
        log.info("start code generation");
        // Cancellation is rechecked for each delivered buffer, so data arriving after the request
        // is cancelled is ignored.
        if (editorRequest.isCancelled()) {
            return;
        }

        // The buffer's backing array is wrapped as a UTF-8 reader. Both streams are closed when
        // startInStream returns or throws.
        try (InputStream inputStream = new ByteArrayInputStream(message.array());
             BufferedReader inputStreamReader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            SpiritCompletionService.getInstance().startInStream(inputStreamReader, editor, editorRequest,
                    subscriber, indicator, chatInStreamParameters);
        }
    }

    @Override
    public Map<String, Object> buildPostprocessParameterMapping() {
        // Returns a new empty map on each call, so no postprocess parameters are supplied.
        return new HashMap<>();
    }

}
