/*
 * Tells whether a suggestion was taken whole or only in part.
 */
package com.huawei.snap.dotting.model;

/**
 * 采纳方式：全部插入或部分（跟随输入）插入
 */
public enum InsertType {
    ALL,
    PART
}
