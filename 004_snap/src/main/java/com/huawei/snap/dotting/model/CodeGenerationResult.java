/*
 * Bundles one generated code result with its request, session, language, extension and reporting
 * data, and tells whether streamed generation has finished.
 */
package com.huawei.snap.dotting.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码生成结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodeGenerationResult {
    private String requestId;

    private String code;

    private String language;

    private String chatSessionId;

    private String extensionId;

    private String extensionVersion;

    private RequestInfo requestInfo;

    /**
     * 流式生成是否已结束
     */
    private boolean generationDone;
}
