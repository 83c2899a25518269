// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.CaretListener: told when a caret moves.
package com.intellij.openapi.editor.event;

public interface CaretListener extends java.util.EventListener {
    default void caretPositionChanged(CaretEvent event) {
    }
}
