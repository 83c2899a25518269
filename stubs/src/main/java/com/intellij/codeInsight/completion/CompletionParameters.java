// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionParameters: the context of a code completion request.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;

public class CompletionParameters {
    private final Editor editor;

    public CompletionParameters(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
