/*
 * Holds the per-stream dotting state for StreamLineHandler. Each dot method updates the inherited
 * requestDottingInfo and flags at one stage of the stream: first token, each content line, just
 * before and after done, or an unknown line. Lombok generates accessors, and equals and hashCode
 * include the superclass fields.
 */
package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
public class TraceInfo extends ChatInStreamParameters {
    private static final Logger log = LoggerFactory.getLogger(TraceInfo.class);
    private long triggerTime = 0;
    /**
     * The handler sets this on every line it receives.
     */
    private long lastResponseTime = 0;
    private QuestionBodyData body;

    public TraceInfo(QuestionBodyData body) {
        this.body = body;
    }

    public void dotFirstToken(StreamResponse line) {
        log.info("answerId={}", line.getId());
        // The answer id is taken from the first-token line.
        answerId = line.getId();
        DottingUtil.updateRequestDottingInfo(requestDottingInfo, line);
    }

    public void dotContent(StreamResponse line, Project project) {
        lastestAddResponseTime = System.currentTimeMillis();
        // Content is recorded with status CANCEL, so a stream that stops before done stays
        // cancelled. dotAfterDone overwrites this with SUCCESS.
        DottingUtil.updateRequestDottingInfo(
                requestDottingInfo, line.getCompletionTokens(), line.getText(), RequestStatusType.CANCEL);
        DottingService.getInstance(project).setRequestInfo(requestDottingInfo);
    }

    public void dotBeforeDone(StreamResponse line) {
        requestDottingInfo.setRespEndTime(System.currentTimeMillis());
        log.info("RespEndTime is:{}", requestDottingInfo.getRespEndTime());
    }

    public void dotAfterDone(Project project, StreamResponse line) {
        // isBreak marks the stream as ended before the successful request is dotted.
        this.isBreak = true;
        requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        ChatMessageService.getInstance().dotChatRequest(project, requestDottingInfo,
                PostProcessUtil.shouldDotRender(chatStreamProcessType));
    }

    public void dotUnknown(StreamResponse line) {
        isBreak = true;
        isErrorSend = true;
    }
}
