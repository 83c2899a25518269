// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.SelectionListener: told when an editor's selection changes.
package com.intellij.openapi.editor.event;

public interface SelectionListener extends java.util.EventListener {
    default void selectionChanged(SelectionEvent event) {
    }
}
