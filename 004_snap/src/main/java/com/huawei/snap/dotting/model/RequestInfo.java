/*
 * Reporting record of one request as a Lombok bean with a builder: where it came from, how it was
 * triggered, the model input and output, line counts, diff info and timing.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 请求打点信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestInfo {
    private String requestId;

    private String sessionId;

    private String userId;

    private String language;

    private String requestType;

    private String version;

    private String trigger;

    private String requestStatus;

    private String cardType;

    private String modelId;

    private String inputContent;

    private String inputLines;

    private String modelOutput;

    private String originModelOutput;

    private String outputLines;

    /**
     * Response start and end are Strings here while the render times are long, so callers copying
     * numeric timestamps must convert them.
     */
    private String respStartTime;

    private String respEndTime;

    private long firstRenderTime;

    private long lastRenderTime;

    private int totalCodeCharacters;

    private List<JSONObject> diffInfo;

    /**
     * 扩展参数（JSON文本）
     */
    private String extraParams;
}
