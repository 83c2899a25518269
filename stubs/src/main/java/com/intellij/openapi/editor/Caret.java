// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Caret: the editor's caret.
package com.intellij.openapi.editor;

import com.huawei.stubs.ide.EditorImpl;

public class Caret {
    private final Editor editor;

    Caret(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }

    public int getOffset() {
        // Delegates to the editor's caret model, so there are no separate multi-caret offsets.
        return editor.getCaretModel().getOffset();
    }

    public LogicalPosition getLogicalPosition() {
        return editor.getCaretModel().getLogicalPosition();
    }

    public boolean hasSelection() {
        return editor.getSelectionModel().hasSelection();
    }
}
