// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.hints.presentation.PresentationFactory: combines inlay presentations.
package com.intellij.codeInsight.hints.presentation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.BiFunction;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;

/** Sequences of presentations, and click handling on one. */
public class PresentationFactory {
    private final Editor editor;

    public PresentationFactory(Editor editor) {
        this.editor = editor;
    }

    /**
     * Only clicks are passed on to the part under the pointer; mouse moves and exits reach no
     * part, unlike the platform's sequence presentation.
     */
    public InlayPresentation seq(InlayPresentation... presentations) {
        return new InlayPresentation() {
            @Override
            public int getWidth() {
                int width = 0;
                for (InlayPresentation p : presentations) {
                    width += p.getWidth();
                }
                return width;
            }

            @Override
            public int getHeight() {
                int height = 0;
                for (InlayPresentation p : presentations) {
                    height = Math.max(height, p.getHeight());
                }
                return height;
            }

            @Override
            public void paint(Graphics2D g, TextAttributes attributes) {
                int x = 0;
                for (InlayPresentation p : presentations) {
                    g.translate(x, 0);
                    p.paint(g, attributes);
                    g.translate(-x, 0);
                    x += p.getWidth();
                }
            }

            @Override
            public void mouseClicked(MouseEvent event, Point translated) {
                int x = 0;
                for (InlayPresentation p : presentations) {
                    if (translated.x >= x && translated.x < x + p.getWidth()) {
                        p.mouseClicked(event, new Point(translated.x - x, translated.y));
                        return;
                    }
                    x += p.getWidth();
                }
            }
        };
    }

    /**
     * The button argument is ignored, so a click with any mouse button fires onClick, while the
     * platform fires it only for the given button.
     */
    public InlayPresentation onClick(InlayPresentation base, MouseButton button, BiFunction<MouseEvent, Point, ?> onClick) {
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
                base.paint(g, attributes);
            }

            @Override
            public void mouseClicked(MouseEvent event, Point translated) {
                onClick.apply(event, translated);
            }
        };
    }
}
