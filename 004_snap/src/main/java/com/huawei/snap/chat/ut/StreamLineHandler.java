/*
 * Processes a streamed agent response one line at a time. Each line's error code is checked first,
 * then the line is routed. ANSWER lines go to the first-token step, other non-null text to the
 * content step, and "[DONE]" to the done step; everything else is unknown. Each step calls a
 * subclass hook and, when needDotting is set, updates the shared TraceInfo built from the body. A
 * hook returning true triggers beforeLineFinish. Subclasses supply stop control, the hooks and the
 * log prefix.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StreamLineHandler {
    private static final Logger log = LoggerFactory.getLogger(StreamLineHandler.class);
    protected TraceInfo traceInfo;
    protected Project project;
    protected QuestionBodyData body;
    protected StreamResponse lastResponse;
    @Setter
    @Getter
    protected boolean needDotting;

    public StreamLineHandler(@NotNull Project project, @NotNull QuestionBodyData body) {
        // Dotting is on by default; the Lombok setter lets it be switched off.
        this.needDotting = true;
        this.project = project;
        this.body = body;
        this.traceInfo = new TraceInfo(body);
    }

    public abstract boolean isStop();

    public abstract void stop();

    public abstract void initTraceInfo(QuestionBodyData body);

    /**
     * Checks run in this order: blank codes are ignored, then sensitive, timeout, invalid token,
     * and finally any other non-success code. A success code does nothing. The method returns
     * nothing, so the line is still processed after an error.
     */
    public void handleErrorCode(String code, String message) {
        if (StringUtils.isBlank(code)) {
            return;
        }
        if (ErrorCode.isSensitive(code)) {
            traceInfo.isErrorSend = true;
            NotificationUtil.warn(project, I18nBundle.message("ut.generate.unit.test"), message, null);
        } else if (ErrorCode.TIMEOUT.getCode().equals(code)) {
            if (isNeedDotting()) {
                ChatMessageService.getInstance().dotChatRequest(project, traceInfo.requestDottingInfo);
                // Unlike the sensitive branch, this flag is set only when dotting is enabled, and
                // the request status is left unchanged.
                traceInfo.isErrorSend = true;
            }
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(code)) {
            ChatMessageManager.getInstance(project)
                    .showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
        } else if (!ErrorCode.SUCCESS.getCode().equals(code)) {
            if (isNeedDotting()) {
                // The status is set to EXCEPTION before dotting, so this request is recorded as
                // failed.
                traceInfo.requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
                ChatMessageService.getInstance().dotChatRequest(project, traceInfo.requestDottingInfo);
            }
            NotificationUtil.warn(project, I18nBundle.message("ut.generate.unit.test"), message, null);
        }
    }

    public boolean handleStreamLine(StreamResponse line) {
        handleErrorCode(line.getErrorCode(), line.getErrorMsg());
        boolean isLineFinished;
        String text = line.getText();
        traceInfo.setLastResponseTime(System.currentTimeMillis());
        // ANSWER is checked before the text, so an ANSWER line is never treated as content or
        // done, whatever its text.
        if (AgentStreamType.ANSWER.getType().equals(line.getType())) {
            isLineFinished = processFirstToken(line);
            info("answer info is: {}", JSON.toJSONString(line, true));
        } else if (null != text && !"[DONE]".equals(text)) {
            // Only content lines update lastResponse, so the done log prints the last content line
            // rather than the DONE line.
            this.lastResponse = line;
            isLineFinished = processContent(line);
        } else if ("[DONE]".equals(text)) {
            isLineFinished = processDone(line);
            info("last info is: {}", JSON.toJSONString(lastResponse, true));
        } else {
            // This branch is reached by a non-ANSWER line whose text is null.
            isLineFinished = processUnknown(line);
        }
        if (isLineFinished) {
            beforeLineFinish();
        }
        return isLineFinished;
    }

    private boolean processFirstToken(StreamResponse line) {
        info("Get answer from ChatAgent: {}", line);
        boolean isLineFinished = handleFirstToken(line);
        if (isNeedDotting()) {
            traceInfo.dotFirstToken(line);
        }
        return isLineFinished;
    }

    private boolean processContent(StreamResponse line) {
        boolean isLineFinished = handleContent(line);
        if (isNeedDotting()) {
            traceInfo.dotContent(line, project);
        }
        return isLineFinished;
    }

    private boolean processDone(StreamResponse line) {
        info("Get DONE response: {}", line);
        // The end time is recorded whether or not dotting is enabled, and before handleDone runs.
        traceInfo.dotBeforeDone(line);
        boolean isLineFinished = handleDone(line);
        if (isNeedDotting()) {
            traceInfo.dotAfterDone(project, line);
        }
        return isLineFinished;
    }

    private boolean processUnknown(StreamResponse line) {
        info("Get unknown response: {}", line);
        // Unknown lines always mark the trace as broken and as having sent an error, even with
        // dotting off.
        traceInfo.dotUnknown(line);
        return handleUnknown(line);
    }

    /**
     * By default the first token does not end the stream.
     */
    protected boolean handleFirstToken(StreamResponse line) {
        return false;
    }

    protected abstract boolean handleContent(StreamResponse line);

    protected abstract boolean handleDone(StreamResponse line);

    /**
     * By default an unknown line ends the stream.
     */
    protected boolean handleUnknown(StreamResponse line) {
        error("in stream read error: {}", line);
        return true;
    }

    protected abstract void beforeLineFinish();

    public void streamFinished() {
        info(
                "respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
                traceInfo.requestDottingInfo.getRespStartTime(),
                traceInfo.requestDottingInfo.getFirstTokenTime(),
                traceInfo.requestDottingInfo.getRespEndTime());
    }

    protected void info(String format, Object... arguments) {
        log.info(wrapLog(format), arguments);
    }

    protected void debug(String format, Object... arguments) {
        log.debug(wrapLog(format), arguments);
    }

    protected void error(String format, Object... arguments) {
        log.error(wrapLog(format), arguments);
    }

    /**
     * The method is package-private and abstract, so concrete subclasses must live in this
     * package.
     */
    abstract String wrapLog(String format);
}
