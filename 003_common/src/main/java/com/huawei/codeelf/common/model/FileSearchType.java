package com.huawei.codeelf.common.model;

/**
 * What a file search of the chat context picker looks for.
 */
public enum FileSearchType {
    ALL,
    FILE,
    DIRECTORY
}
