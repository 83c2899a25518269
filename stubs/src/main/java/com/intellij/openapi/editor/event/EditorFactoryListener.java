// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorFactoryListener: told when an editor is created or released.
package com.intellij.openapi.editor.event;

public interface EditorFactoryListener extends java.util.EventListener {
    default void editorCreated(EditorFactoryEvent event) {
    }

    default void editorReleased(EditorFactoryEvent event) {
    }
}
