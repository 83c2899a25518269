package com.huawei.codemate.codecore.preprocessing.xl;

/**
 * Kinds of cross-file context a completion request can carry; each value names a setting switch.
 */
public enum XlContextType {
    CONTEXTINDEPENDENCY("ContextInDependency"),
    CONTEXTINOTHERWINDOW("ContextInOtherWindow"),
    CONTEXTINOPENED("ContextInOpened"),
    CONTEXTINEDITED("ContextInEdited"),
    CONTEXTINGITHISTORY("ContextInGitHistory");

    public final String value;

    XlContextType(String value) {
        this.value = value;
    }
}
