/*
 * Pairs a method name with its prompt text; both start null.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 方法调用链提示词
 */
@Data
public class MethodChainPrompt {
    private String methodName;

    private String prompt;
}
