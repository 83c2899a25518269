/*
 * Enumerates create, modify and delete file changes, each carrying a lowercase label returned by
 * getChangeType.
 */
package com.huawei.snap.codebase.model;

/**
 * File change type enumeration
 */
public enum FileChangeType {

    CREATE("create"),
    MODIFY("modify"),
    DELETE("delete");

    private final String changeType;

    FileChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }
}
