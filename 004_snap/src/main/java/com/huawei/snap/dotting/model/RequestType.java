/*
 * Tells whether a request came from the editor or from question answering.
 */
package com.huawei.snap.dotting.model;

/**
 * 请求来源
 */
public enum RequestType {
    EDITOR,
    QA
}
