package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.request.ChatRequestType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Batch unit-test generation of a project: one request whose tasks (one per method or branch) are
 * answered in one stream, each line carrying the index of its task. The line handler fits the
 * language of the tasks (Java, C/C++ or ArkTS) and writes the merged test file at the end. It is
 * the project's CommonChatManager.
 */
public class BatchUtManager extends BaseSseManager implements CommonChatManager {
    public BatchUtManager(@NotNull Project project) {
        super(project);
    }

    public static BatchUtManager getInstance(@NotNull Project project) {
        return (BatchUtManager) CommonChatManager.getInstance(project);
    }

    /**
     * Starts the batch request in a background task (login and session are checked first).
     */
    public void generateBatchUt(@NotNull QuestionBodyData questionBody) {
        new Task.Backgroundable(project, I18nBundle.message("ut.generate.unit.test"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                start(questionBody, createHandler(project, indicator, questionBody));
            }
        }.queue();
    }

    /**
     * Sends the body with the handler that reads its answer.
     */
    void start(QuestionBodyData questionBody, StreamLineHandler lineHandler) {
        this.body = questionBody;
        this.handler = lineHandler;
        request();
    }

    /**
     * The line handler for the language of the first task: C/C++ and ArkTS have their own, Java
     * is the default.
     */
    static CommonBatchUtLineHandler createHandler(Project project, ProgressIndicator indicator, QuestionBodyData body) {
        List<Map<String, Object>> tasks = body.getBatchTaskParameters();
        String language = tasks == null || tasks.isEmpty() ? "" : String.valueOf(tasks.get(0).getOrDefault("language", ""));
        switch (language.toLowerCase(java.util.Locale.ROOT)) {
            case "c":
            case "cpp":
            case "c++":
                return new CppBatchUTLineHandler(project, indicator, body);
            case "arkts":
                return new ArktsBatchUtLineHandler(project, indicator, body);
            default:
                return new BatchUTLineHandler(project, indicator, body);
        }
    }

    @Override
    protected RequestParam initRequestParam() {
        return new RequestParam(TsBotServiceUtil.getNewTraceId(),
                EnvUtils.getProperty(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL),
                JSON.toJSONString(body), I18nBundle.message("ut.generate.unit.test"));
    }

    @Override
    protected void startAnswer(RequestParam param) {
        info("Start batch request {} with {} tasks", param.getRequestId(), body.getBatchTaskParameters().size());
        LineBuffer lines = new LineBuffer();
        RequestService.getInstance(project).applySseSyncPostForChat(param.getRequestId(), param.getUrl(),
                param.getBody(),
                buffer -> lines.complete(buffer).ifPresent(text -> startInStream(new BufferedReader(new StringReader(text)))),
                error -> onFailed("Batch request failed: {}", error.getMessage()),
                param.getTaskTitle(), ChatRequestType.CHAT_REQUEST.getType());
    }

    /**
     * Collects the parts of a stream as they arrive and hands on whole lines only: a line cut
     * between two parts waits for the rest.
     */
    static final class LineBuffer {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /**
         * The whole lines received so far (with the part's bytes added), or empty while no line
         * is complete.
         */
        synchronized Optional<String> complete(ByteBuffer buffer) {
            ByteBuffer part = buffer.duplicate();
            byte[] bytes = new byte[part.remaining()];
            part.get(bytes);
            pending.write(bytes, 0, bytes.length);
            byte[] all = pending.toByteArray();
            int end = all.length - 1;
            while (end >= 0 && all[end] != '\n') {
                end--;
            }
            if (end < 0) {
                return Optional.empty();
            }
            pending.reset();
            pending.write(all, end + 1, all.length - end - 1);
            return Optional.of(new String(all, 0, end + 1, StandardCharsets.UTF_8));
        }
    }

    @Override
    String wrapLog(String temp) {
        return "[BatchUtManager] " + temp;
    }
}
