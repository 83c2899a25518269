// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorMouseListener: told of mouse events in an editor.
package com.intellij.openapi.editor.event;

public interface EditorMouseListener extends java.util.EventListener {
    default void mouseClicked(EditorMouseEvent event) {
    }
}
