// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.EditorEx: the editor's extended interface.
package com.intellij.openapi.editor.ex;

import java.awt.Cursor;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
    boolean isEmbeddedIntoDialogWrapper();

    void setCustomCursor(Object requestor, Cursor cursor);
}
