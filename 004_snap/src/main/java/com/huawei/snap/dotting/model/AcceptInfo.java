/*
 * Carries one acceptance event of a code suggestion as a Lombok bean with a builder: the request
 * and session, how and what was accepted, the lines, or why it was rejected.
 */
package com.huawei.snap.dotting.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 采信打点信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcceptInfo {
    private String requestId;

    private String sessionId;

    private String acceptType;

    private String acceptContent;

    private String acceptLines;

    private String rejectReason;

    /**
     * 扩展参数（JSON文本）
     */
    private String extraParams;
}
