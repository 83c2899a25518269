// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorMouseEvent: a mouse event in an editor.
package com.intellij.openapi.editor.event;

import java.awt.event.MouseEvent;

import com.intellij.openapi.editor.Editor;

public class EditorMouseEvent extends java.util.EventObject {
    private final MouseEvent mouseEvent;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
        super(editor);
        this.mouseEvent = mouseEvent;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }
}
