/*
 * The ways automatic code generation is triggered: the Enter key or a pause in typing.
 */
package com.huawei.snap.code.completions.model;

/**
 * 自动触发代码生成的方式：回车换行或输入停顿
 */
public enum CodeTriggerType {
    ENTER,
    PAUSE
}
