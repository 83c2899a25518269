package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.IntSupplier;

/**
 * Builds the small pieces of the inline diff controls: spacers and a coloured background.
 */
public class DiffPresentationFactory {
    /**
     * Width of the gap between two buttons.
     */
    public static final int DEFAULT_SPACER = 6;

    /**
     * Height of the spacers, one editor line.
     */
    public static final int SPACER_HEIGHT = 16;

    public SpacerPresentation spacer() {
        return spacer(DEFAULT_SPACER);
    }

    public SpacerPresentation spacer(int width) {
        return new SpacerPresentation(() -> width, SPACER_HEIGHT);
    }

    /**
     * A spacer whose width is asked again at every layout.
     *
     * @param width width supplier
     * @return spacer
     */
    public SpacerPresentation spacer(IntSupplier width) {
        return new SpacerPresentation(width, SPACER_HEIGHT);
    }

    /**
     * Paints the background colour under the presentation; a null colour paints nothing extra.
     *
     * @param base presentation
     * @param background colour
     * @return the wrapped presentation, handling the same clicks
     */
    public InlayPresentation withBackground(InlayPresentation base, Color background) {
        return new InlayPresentation() {
            @Override
            public int getWidth() {
                return base.getWidth();
            }

            @Override
            public int getHeight() {
                return base.getHeight();
            }

            @Override
            public void paint(Graphics2D g, TextAttributes attributes) {
                if (background != null) {
                    Color old = g.getColor();
                    g.setColor(background);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(old);
                }
                base.paint(g, attributes);
            }

            @Override
            public void mouseClicked(MouseEvent event, Point translated) {
                base.mouseClicked(event, translated);
            }

            @Override
            public void mouseMoved(MouseEvent event, Point translated) {
                base.mouseMoved(event, translated);
            }

            @Override
            public void mouseExited() {
                base.mouseExited();
            }
        };
    }
}
