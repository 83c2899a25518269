/*
 * Names how a suggestion was accepted: inserted, executed, or taken as an edit suggestion or a
 * rewrite.
 */
package com.huawei.snap.dotting.model;

/**
 * 采信方式
 */
public enum AcceptType {
    INSERT,
    EXECUTE,
    EDIT_SUGGESTION_ACCEPT,
    CODE_REWRITE_ACCEPT
}
