/*
 * Draws one fixed-size inlay button: a rounded outline in the given colour with the label inside,
 * in a font a little smaller than the editor's plain font. Width and height are measured once in
 * the constructor on a throwaway 1x1 image's graphics, so layout never needs the painting
 * graphics, and paint puts the caller's colour back when done.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A small button of an inline diff block, labelled with the shortcut of its action (accept or
 * decline) and drawn in the action's colour.
 */
public class ChunkButtonPresentation implements InlayPresentation {
    private static final int PADDING = 4;

    private final String text;

    private final Color color;

    private final Font font;

    private final int width;

    private final int height;

    public ChunkButtonPresentation(String text, Editor editor, Color color) {
        this.text = text;
        this.color = color;
        Font editorFont = editor.getColorsScheme().getFont(EditorFontType.PLAIN);
        // Two points smaller than the editor font but never below 8: a 13-point editor font gives
        // 11, a 9-point one gives 8.
        this.font = editorFont.deriveFont(Math.max(editorFont.getSize2D() - 2, 8f));
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        // Padding goes on both sides of the text: a label 30 pixels wide gives a width of 38, and
        // the height is the font's line height plus 4.
        this.width = metrics.stringWidth(text) + PADDING * 2;
        this.height = metrics.getHeight() + PADDING;
        measure.dispose();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void paint(Graphics2D g, TextAttributes attributes) {
        Color old = g.getColor();
        g.setColor(color);
        // Width and height minus one keep the right and bottom edges of the outline inside the
        // measured bounds.
        g.drawRoundRect(0, 0, width - 1, height - 1, PADDING, PADDING);
        g.setFont(font);
        // The baseline sits the bottom padding plus the font's descent above the bottom edge, so
        // descenders stay inside the outline.
        g.drawString(text, PADDING, height - PADDING - g.getFontMetrics().getDescent());
        g.setColor(old);
    }
}
