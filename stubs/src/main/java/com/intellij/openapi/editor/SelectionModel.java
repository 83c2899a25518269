// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.SelectionModel: the selected text range of an editor.
package com.intellij.openapi.editor;

import com.huawei.stubs.ide.EditorImpl;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.SelectionEvent;

/** The selection; a change tells the selection listeners of the editor factory. */
public class SelectionModel {
    private final EditorImpl editor;
    private volatile int start;
    private volatile int end;

    public SelectionModel(EditorImpl editor) {
        this.editor = editor;
    }

    public boolean hasSelection() {
        return start != end;
    }

    public int getSelectionStart() {
        return hasSelection() ? start : editor.getCaretModel().getOffset();
    }

    public int getSelectionEnd() {
        return hasSelection() ? end : editor.getCaretModel().getOffset();
    }

    public String getSelectedText() {
        return hasSelection() ? editor.getDocument().getText().substring(start, end) : null;
    }

    public VisualPosition getSelectionStartPosition() {
        // Logical line and column are copied as is, so collapsed folds don't shift the line as in
        // the platform's visual position.
        LogicalPosition position = editor.offsetToLogicalPosition(getSelectionStart());
        return new VisualPosition(position.line, position.column);
    }

    public VisualPosition getSelectionEndPosition() {
        LogicalPosition position = editor.offsetToLogicalPosition(getSelectionEnd());
        return new VisualPosition(position.line, position.column);
    }

    public void setSelection(int startOffset, int endOffset) {
        int length = editor.getDocument().getTextLength();
        start = Math.max(0, Math.min(Math.min(startOffset, endOffset), length));
        end = Math.max(0, Math.min(Math.max(startOffset, endOffset), length));
        EditorEventMulticaster.fireSelectionChanged(new SelectionEvent(editor));
    }

    public void removeSelection() {
        if (hasSelection()) {
            start = end = 0;
            EditorEventMulticaster.fireSelectionChanged(new SelectionEvent(editor));
        }
    }

    /** Keeps the selection on its text when the document changes. */
    public void shift(int changeStart, int changeEnd, int delta) {
        if (!hasSelection()) {
            return;
        }
        if (start >= changeEnd) {
            start += delta;
        } else if (start > changeStart) {
            start = changeStart;
        }
        if (end >= changeEnd) {
            end += delta;
        } else if (end > changeStart) {
            end = changeStart;
        }
    }
}
