/*
 * Mutable Lombok bean that collects the reporting data of one chat request as its streamed answer
 * comes in: ids, model, input and output, token count, end status and timestamps.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次问答请求的打点信息，随流式回答逐步填充
 */
@Data
public class RequestDottingInfoBuilder {
    private String requestId;

    private String chatId;

    private String agentId;

    private String gpt;

    private String mode;

    private String cardType;

    private String language;

    private String modelId;

    private String inputContent;

    private String modelOutput;

    private int completionTokens;

    private RequestStatusType requestStatus;

    private long respStartTime;

    private long firstTokenTime;

    private long respEndTime;

    private String replaceToolDiffResult;

    private String putCardName;

    private JSONObject relatedQuestion;

    private String compileMessage;

    private String compileErrorCount;

    private String compileErrorCaseCount;

    /**
     * Starts as an empty HashMap, so callers can put agent parameters without a null check,
     * although setAgentParams can still replace it with null.
     */
    private Map<String, Object> agentParams = new HashMap<>();
}
