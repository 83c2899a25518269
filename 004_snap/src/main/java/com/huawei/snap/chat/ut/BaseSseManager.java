/*
 * Base class for a server-sent-events request. request() checks login and the chat session, puts
 * the chat id and trace info on the body, builds parameters and passes them to a subclass's
 * startAnswer. startInStream reads the response line by line, joins JSON that is split across
 * lines, and parses each object into a StreamResponse. It passes each response to the shared
 * StreamLineHandler, which holds the stop state and handles the end of the stream. body and
 * handler must be set before request() is called.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public abstract class BaseSseManager {
    protected Project project;
    protected QuestionBodyData body;
    protected String line;
    /**
     * Holds a partial JSON payload across reads until enough lines are appended to make a valid
     * object.
     */
    protected String incompleteLine;

    private static final int MIN_ANSWER_LENGTH = 2;
    protected StreamLineHandler handler;

    /**
     * Cached session id, reused across requests until checkSession decides a new one is needed.
     */
    private String chatId;

    public BaseSseManager(@NotNull Project project) {
        this.project = project;
    }

    protected boolean beforeRequest() {
        // Login is checked first, and && short-circuits, so no session is created for a logged-out
        // user.
        if (checkLogin() && checkSession()) {
            body.setChatId(chatId);
            handler.initTraceInfo(body);
            return true;
        }
        return false;
    }

    protected abstract RequestParam initRequestParam();

    protected void request() {
        if (!beforeRequest()) {
            return;
        }
        RequestParam param = initRequestParam();
        startAnswer(param);
    }

    protected abstract void startAnswer(RequestParam param);

    protected boolean onSuccessful(StreamResponse response) {
        return handler.handleStreamLine(response);
    }

    protected void onFailed(String pattern, Object... arguments) {
        error(pattern, arguments);
        // If the handler is already stopped, stop() is not called again.
        if (isStop()) {
            info("onFailed is stopped");
            return;
        }
        stop();
    }

    public void stop() {
        info("Stop request");
        handler.stop();
    }

    public boolean isStop() {
        return handler.isStop();
    }

    protected void startInStream(@NotNull BufferedReader reader) {
        line = "";
        incompleteLine = "";
        try {
            while ((line = reader.readLine()) != null) {
                debug("line={}", line);
                if (isStop()) {
                    info("Answer Stopped");
                    // Returning here skips handler.streamFinished, unlike the break paths below.
                    return;
                }
                if (!parseLine()){
                    continue;
                }
                // Lines of two characters or fewer are ignored, and any text before the first '{'
                // is dropped before parsing.
                if (line.length() > MIN_ANSWER_LENGTH) {
                    int startIndex = line.indexOf('{');
                    if (startIndex == -1){
                        continue;
                    }
                    String jsonQuestion = line.substring(startIndex);
                    final StreamResponse response = JSON.parseObject(jsonQuestion, StreamResponse.class);
                    // Reading ends on a null parse or when the handler returns true; the loop also
                    // ends at end of input.
                    if (response == null || onSuccessful(response)){
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            log.error("readLine failed. {}", ex.getMessage());
        }
        handler.streamFinished();
    }

    /**
     * Returns false while a payload is still incomplete. A line that is already valid JSON passes
     * unchanged, and a valid SSE line loses its leading data: prefix. Any other line is appended
     * to the buffer, and a leading data: (five characters) is removed. For fragments {"a": and 1}
     * that fail both checks, the buffer first holds {"a":, then {"a":1}. That is valid, so the
     * buffer resets and the joined line is used.
     */
    private boolean parseLine(){
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
            if (FastJsonUtil.isValidSseMessageFormat(line)){
                line = line.replaceFirst("^data:","");
            }else {
                line = incompleteLine + line;
                if (line.startsWith("data:")){
                    line = line.substring(5);
                }
                incompleteLine = line;
                if (FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                    incompleteLine = "";
                }else{
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验并登录
     */
    private boolean checkLogin() {
        if (!LoginService.getInstance().checkLogin(project)) {
            info("get answer need to login");
            return false;
        }
        return true;
    }

    /**
     * 是否需要刷新Session,没有则创建
     */
    private boolean checkSession() {
        // The cached chat id is kept only when it is non-empty and the manager reports that this
        // task needs no refresh.
        if (!StringUtil.isEmpty(chatId)
                && !ChatMessageManager.getInstance(project).shouldRefreshChatId(body.getTask(), "")) {
            return true;
        }
        String traceId = TsBotServiceUtil.getNewTraceId();
        try {
            this.chatId = ChatMessageService.getInstance().createSessions(project, traceId);
            return true;
        } catch (IOException e) {
            // Both failure kinds leave chatId unchanged and make beforeRequest return false.
            error("checkSession error: {}", e.getMessage());
        } catch (ChatException e) {
            ChatMessageManager.getInstance(project).handleChatException(project, body.getQuestion(), e, body.getTask());
        }
        return false;
    }


    protected void info(String pattern, Object... arguments) {
        log.info(wrapLog(pattern), arguments);
    }

    protected void debug(String pattern, Object... arguments) {
        log.debug(wrapLog(pattern), arguments);
    }

    protected void error(String pattern, Object... arguments) {
        log.error(wrapLog(pattern), arguments);
    }

    /**
     * Each subclass supplies the prefix that marks its log lines.
     */
    abstract String wrapLog(String temp);
}
