/*
 * Draws the lines of a diff block as text, one per editor line, optionally over a filled
 * background. The width is the widest line in the given font, measured once in the constructor.
 * The height follows the editor's line height, and a null foreground falls back to the colour
 * already on the graphics.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * The removed lines of a deleted block, drawn where they were (the lines no longer exist in the
 * document).
 */
public class ChunkTextPresentation implements InlayPresentation {
    private final List<String> lines;

    private final Font font;

    private final Color foreground;

    private final Color background;

    private final int lineHeight;

    private final int width;

    public ChunkTextPresentation(DiffInfo diffInfo, Editor editor, Font font, Color foreground, Color background) {
        // getLines drops the empty piece after a final line break, so "a\nb\n" gives two lines,
        // not three.
        this.lines = diffInfo.getLines();
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        this.lineHeight = editor.getLineHeight();
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        // With no lines the width is 0.
        this.width = lines.stream().mapToInt(metrics::stringWidth).max().orElse(0);
        measure.dispose();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        // Reserves at least one line: three lines at a line height of 18 give 54, and no lines
        // still give 18.
        return Math.max(lines.size(), 1) * lineHeight;
    }

    @Override
    public void paint(Graphics2D g, TextAttributes attributes) {
        Color old = g.getColor();
        // A null background leaves whatever lies under the inlay visible.
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.setFont(font);
        g.setColor(foreground == null ? old : foreground);
        int descent = g.getFontMetrics().getDescent();
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 0, (i + 1) * lineHeight - descent);
        }
        g.setColor(old);
    }
}
