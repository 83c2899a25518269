package com.huawei.codeelf.common.model;

/**
 * Tasks a prompt provider can build a prompt context for.
 */
public enum PromptTaskEnum {
    CODE_COMPLETION,
    CODE_GENERATION,
    CHAT
}
