package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Shared steps of the batch UT line handlers.
 */
@Slf4j
public final class CommonBatchUtLineUtil {
    private CommonBatchUtLineUtil() {
    }

    /**
     * Starts the trace of a batch request: its time, and the dotting record of the task, model and
     * question.
     */
    public static void initTraceInfo(QuestionBodyData body, TraceInfo traceInfo) {
        long now = System.currentTimeMillis();
        traceInfo.setTriggerTime(now);
        traceInfo.setBody(body);
        RequestDottingInfoBuilder dottingInfo = new RequestDottingInfoBuilder();
        dottingInfo.setChatId(body.getChatId());
        dottingInfo.setCardType(body.getTask());
        dottingInfo.setModelId(body.getModelId());
        dottingInfo.setAgentId(body.getAgentId());
        dottingInfo.setInputContent(body.getQuestion());
        dottingInfo.setRespStartTime(now);
        traceInfo.requestDottingInfo = dottingInfo;
        traceInfo.startTime = now;
        traceInfo.respStartTime = now;
    }

    /**
     * Appends the line's text to the result of its task. A line whose index has no task ends the
     * stream (true); otherwise the stream goes on (false).
     */
    public static boolean handleContent(StreamResponse response, List<CommonBatchUtLineHandler.StreamResult> streamResults,
            Project project) {
        int index = response.getIndex();
        if (streamResults == null || index < 0 || index >= streamResults.size()) {
            log.error("[Batch UT] content index {} is out of {} tasks", index, streamResults == null ? 0 : streamResults.size());
            return true;
        }
        CommonBatchUtLineHandler.StreamResult result = streamResults.get(index);
        result.setContent(result.getContent() == null ? response.getText() : result.getContent() + response.getText());
        return false;
    }
}
