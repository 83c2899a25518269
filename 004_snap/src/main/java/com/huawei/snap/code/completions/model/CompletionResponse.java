/*
 * The model's answer to one completion request (request id, chat session id and generated code) as
 * a Lombok data class.
 */
package com.huawei.snap.code.completions.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 大模型对一次补全请求的回答
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompletionResponse {
    private String requestId;

    private String chatSessionId;

    private String code;
}
