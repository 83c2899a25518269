// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorCustomElementRenderer: sizes and paints an inlay.
package com.intellij.openapi.editor;

import java.awt.Graphics;
import java.awt.Rectangle;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorCustomElementRenderer {
    int calcWidthInPixels(Inlay inlay);

    default int calcHeightInPixels(Inlay inlay) {
        return inlay.getEditor().getLineHeight();
    }

    /**
     * In the platform the Graphics2D overload forwards to this one, not the reverse.
     */
    default void paint(Inlay inlay, Graphics g, Rectangle targetRegion, TextAttributes textAttributes) {
        paint(inlay, (java.awt.Graphics2D) g, (java.awt.geom.Rectangle2D) targetRegion, textAttributes);
    }

    default void paint(Inlay inlay, java.awt.Graphics2D g, java.awt.geom.Rectangle2D targetRegion,
        TextAttributes textAttributes) {
    }
}
