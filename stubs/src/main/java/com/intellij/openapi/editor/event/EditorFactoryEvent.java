// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorFactoryEvent: an editor was created or released.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class EditorFactoryEvent extends java.util.EventObject {
    private final Editor editor;

    public EditorFactoryEvent(Object source, Editor editor) {
        super(source);
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
