// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.DocCommandGroupId: groups document changes into one undo step.
package com.intellij.openapi.editor.actionSystem;

public final class DocCommandGroupId {
    private DocCommandGroupId() {
    }

    public static DocCommandGroupId noneGroupId(Object document) {
        return new DocCommandGroupId();
    }
}
