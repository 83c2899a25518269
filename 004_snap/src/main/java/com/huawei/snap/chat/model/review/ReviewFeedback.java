/*
 * Carries feedback on a review request; fastjson maps snake_case keys such as request_id and
 * is_accepted onto these fields, and free-form details stay in a map.
 */
package com.huawei.snap.chat.model.review;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import lombok.Data;

@Data
public class ReviewFeedback {
    @JSONField(name = "request_id")
    private String requestId;

    @JSONField(name = "event_type")
    private String eventType;

    @JSONField(name = "is_accepted")
    private boolean accepted;

    @JSONField(name = "code_review_details")
    private Map<String, Object> codeReviewDetails;
}
