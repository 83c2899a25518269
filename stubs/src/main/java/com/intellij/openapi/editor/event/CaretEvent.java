// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.CaretEvent: a caret moved.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.LogicalPosition;

/**
 * Carries a moved caret with its old and new logical positions, with the caret's editor as source.
 */
public class CaretEvent extends java.util.EventObject {
    private final Caret caret;
    private final LogicalPosition oldPosition;
    private final LogicalPosition newPosition;

    public CaretEvent(Caret caret, LogicalPosition oldPosition, LogicalPosition newPosition) {
        super(caret.getEditor());
        this.caret = caret;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
    }

    public Caret getCaret() {
        return caret;
    }

    public LogicalPosition getOldPosition() {
        return oldPosition;
    }

    public LogicalPosition getNewPosition() {
        return newPosition;
    }
}
