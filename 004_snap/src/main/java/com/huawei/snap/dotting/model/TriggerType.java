/*
 * Lists how a generation was triggered: automatically, by shortcut keys, by Enter or by a comment
 * slash.
 */
package com.huawei.snap.dotting.model;

/**
 * 触发方式
 */
public enum TriggerType {
    AUTO_TRIGGER,
    SHORTCUT_KEYS,
    ENTER,
    COMMENT_SLASH
}
