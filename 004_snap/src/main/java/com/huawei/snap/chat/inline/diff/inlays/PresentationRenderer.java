/*
 * Adapts an InlayPresentation to the editor's inlay renderer API. The inlay's size comes from the
 * presentation, with minimums, and painting happens in a shifted copy of the editor's graphics so
 * the presentation always draws from its own origin. Mouse events go straight through to the
 * presentation, so buttons inside a wrapped presentation still get their clicks.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Inlay renderer of one inline diff presentation. Mouse events reach it as an {@link InputHandler}
 * and go on to the presentation, e.g. to the accept or decline button under the pointer.
 */
public class PresentationRenderer implements EditorCustomElementRenderer, InputHandler {
    private final InlayPresentation presentation;

    public PresentationRenderer(InlayPresentation presentation) {
        this.presentation = presentation;
    }

    public InlayPresentation getPresentation() {
        return presentation;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // At least one pixel wide, so a zero-width presentation, such as a text block with no
        // lines, still gets width 1.
        return Math.max(presentation.getWidth(), 1);
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        // Never shorter than an editor line: a 12-pixel-high button in an editor with 18-pixel
        // lines gets 18.
        return Math.max(presentation.getHeight(), inlay.getEditor().getLineHeight());
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion,
        @NotNull TextAttributes textAttributes) {
        // A copy, so the translation and any colour or font the presentation sets stay off the
        // editor's graphics; the finally block disposes it even if paint throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Moves the origin to the inlay's top-left corner, which is where the presentations'
            // own coordinates start at 0, 0.
            g2.translate(targetRegion.x, targetRegion.y);
            presentation.paint(g2, textAttributes);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent event, @NotNull Point translated) {
        presentation.mouseClicked(event, translated);
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent event, @NotNull Point translated) {
        presentation.mouseMoved(event, translated);
    }

    @Override
    public void mouseExited() {
        presentation.mouseExited();
    }
}
