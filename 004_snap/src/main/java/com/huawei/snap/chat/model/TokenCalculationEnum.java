/*
 * Parts counted toward a question's length: its text and two context kinds.
 */
package com.huawei.snap.chat.model;

/**
 * 问题长度统计的组成部分
 */
public enum TokenCalculationEnum {
    TEXT,
    GLOBAL_CONTEXTS,
    RULERS_CONTEXTS
}
