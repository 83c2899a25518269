// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollingModel: the visible area of an editor.
package com.intellij.openapi.editor;

import java.awt.Point;
import java.awt.Rectangle;

import com.huawei.stubs.ide.EditorImpl;

public class ScrollingModel {
    private final EditorImpl editor;

    public ScrollingModel(EditorImpl editor) {
        this.editor = editor;
    }

    public Rectangle getVisibleArea() {
        Rectangle visible = editor.getContentComponent().getVisibleRect();
        if (visible.width == 0 && visible.height == 0) {
            return new Rectangle(0, 0, 120 * EditorImpl.CHAR_WIDTH, 40 * EditorImpl.LINE_HEIGHT);
        }
        return visible;
    }

    public int getVerticalScrollOffset() {
        return getVisibleArea().y;
    }

    /**
     * scrollType is ignored here; the platform centers the caret for CENTER instead of just making
     * it visible.
     */
    public void scrollToCaret(ScrollType scrollType) {
        Point point = editor.offsetToXY(editor.getCaretModel().getOffset());
        editor.getContentComponent().scrollRectToVisible(new Rectangle(point.x, point.y, 1, editor.getLineHeight()));
    }
}
