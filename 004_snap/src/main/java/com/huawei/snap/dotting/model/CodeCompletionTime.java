/*
 * Holds the preprocessing, request and render durations of one code completion.
 */
package com.huawei.snap.dotting.model;

import lombok.Data;

/**
 * 代码补全各阶段耗时
 */
@Data
public class CodeCompletionTime {
    private long preprocessTime;

    private long requestTime;

    private long renderTime;
}
