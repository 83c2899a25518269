// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.CaretModel: the caret position of an editor.
package com.intellij.openapi.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.EditorImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.util.Disposer;

/** One caret; moving it tells the caret listeners. */
public class CaretModel {
    private final EditorImpl editor;
    private final Caret caret;
    private final List<CaretListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int offset;

    public CaretModel(EditorImpl editor) {
        this.editor = editor;
        this.caret = new Caret(editor);
    }

    public int getOffset() {
        return offset;
    }

    public LogicalPosition getLogicalPosition() {
        return editor.offsetToLogicalPosition(offset);
    }

    /**
     * Always 1 in this stub, which holds a single caret; the platform counts every caret of a
     * multi-caret editor.
     */
    public int getCaretCount() {
        return 1;
    }

    public Caret getCurrentCaret() {
        return caret;
    }

    public void moveToOffset(int newOffset) {
        LogicalPosition old = getLogicalPosition();
        offset = Math.max(0, Math.min(newOffset, editor.getDocument().getTextLength()));
        LogicalPosition now = getLogicalPosition();
        if (!old.equals(now)) {
            CaretEvent event = new CaretEvent(caret, old, now);
            for (CaretListener listener : listeners) {
                listener.caretPositionChanged(event);
            }
        }
    }

    public void moveToLogicalPosition(LogicalPosition position) {
        moveToOffset(editor.logicalPositionToOffset(position));
    }

    public void addCaretListener(CaretListener listener) {
        listeners.add(listener);
    }

    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    /** Keeps the caret on its text when the document changes before it; text inserted at the caret goes after it. */
    public void shift(int changeStart, int changeEnd, int delta) {
        if (offset > changeEnd || offset == changeEnd && changeStart < changeEnd) {
            offset += delta;
        } else if (offset > changeStart) {
            offset = changeStart;
        }
    }
}
