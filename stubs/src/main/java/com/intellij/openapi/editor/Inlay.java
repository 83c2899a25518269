// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Inlay: a custom element drawn inside an editor's text.
package com.intellij.openapi.editor;

import java.awt.Point;
import java.awt.Rectangle;

import com.huawei.stubs.ide.EditorImpl;
import com.intellij.openapi.Disposable;

/** An inline, after-line-end or block element at an offset; its renderer gives size and paint. */
public class Inlay<T extends EditorCustomElementRenderer> implements Disposable {
    /** Where the element sits. */
    public enum Placement { INLINE, AFTER_LINE_END, BELOW_LINE, ABOVE_LINE }

    private final EditorImpl editor;
    private final T renderer;
    private final Placement placement;
    private volatile int offset;
    private volatile boolean valid = true;

    Inlay(EditorImpl editor, int offset, T renderer, Placement placement) {
        this.editor = editor;
        this.offset = offset;
        this.renderer = renderer;
        this.placement = placement;
    }

    public Editor getEditor() {
        return editor;
    }

    public T getRenderer() {
        return renderer;
    }

    public int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    public Placement getPlacement() {
        return placement;
    }

    public boolean isValid() {
        return valid;
    }

    public int getWidthInPixels() {
        return renderer.calcWidthInPixels(this);
    }

    public int getHeightInPixels() {
        return renderer.calcHeightInPixels(this);
    }

    /** The element's area in editor pixels. */
    public Rectangle getBounds() {
        if (!valid) {
            return null;
        }
        Point point = editor.offsetToXY(offset);
        int line = editor.getDocument().getLineNumber(offset);
        if (placement == Placement.AFTER_LINE_END) {
            point = editor.offsetToXY(editor.getDocument().getLineEndOffset(line));
        } else if (placement == Placement.BELOW_LINE) {
            // Y counts document lines only, leaving out folds, soft wraps and other block inlays,
            // which the platform includes.
            point = new Point(0, (line + 1) * editor.getLineHeight());
        } else if (placement == Placement.ABOVE_LINE) {
            point = new Point(0, line * editor.getLineHeight());
        }
        return new Rectangle(point.x, point.y, getWidthInPixels(), getHeightInPixels());
    }

    /**
     * Only repaints here; the platform's update also recomputes the inlay's size.
     */
    public void update() {
        editor.getContentComponent().repaint();
    }

    public void repaint() {
        editor.getContentComponent().repaint();
    }

    @Override
    public void dispose() {
        if (valid) {
            valid = false;
            editor.getInlayModel().remove(this);
        }
    }
}
