/*
 * Describes accepted code for hosting-platform reporting: where it lives (repository, branch,
 * file), the text and its line count.
 */
package com.huawei.snap.dotting.model;

import lombok.Data;

/**
 * 代码托管平台的采信上报内容
 */
@Data
public class CodeHubTelemetryAcceptContent {
    private String requestId;

    private String language;

    private String repoUrl;

    private String branch;

    private String filePath;

    private String content;

    private int lines;
}
