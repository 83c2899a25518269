/*
 * Draws the inlay that marks original code about to be deleted. The inlay reports a width of one
 * pixel, so the line's text is barely shifted. Paint then refreshes curX from the edit data and
 * fills a rounded box in the default background colour. The box is as wide as the first original
 * line plus curX and one row tall per original line, and it is outlined in red.
 */
package com.huawei.snap.nes.render;

import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.ui.JBColor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public class DeleteRender extends NextEditRender {

    /**
     * Kept in its own field although the base class also stores the editor; the paint code only
     * reads it for font metrics.
     */
    private final Editor editor;
    /**
     * Supplies the original code whose line count and first-line width size the box, and the start
     * line used by updateCurX.
     */
    private final NextEditData nextEditData;

    public DeleteRender(Editor editor, NextEditData nextEditData) {
        super(editor);
        this.editor = editor;
        this.nextEditData = nextEditData;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // A near-zero width keeps the following text in place, while paint still draws a box far
        // wider than this region.
        return 1;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        // Drawing happens on a copy so colour changes do not leak to the editor's Graphics, and
        // the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D)g.create();

        // Metrics come from the editor's plain font, so the measured width matches how the code
        // line appears in the editor.
        FontMetrics fontMetrics = editor.getContentComponent().getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));

        // Must run before fillWidth is computed, because it sets the curX that is added to the
        // text width.
        updateCurX(nextEditData);
        String[] lineCode = nextEditData.getOriginalCode().split("\n");
        EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();

        g2d.setColor(colorsScheme.getDefaultBackground());
        int fillWidth = fontMetrics.stringWidth(lineCode.length > 0 ? lineCode[0] : "") + curX;
        //绘制删除前背景
        g2d.fillRoundRect(targetRegion.x, targetRegion.y, fillWidth, targetRegion.height * (lineCode.length), 8, 8);

        //绘制删除前边框
        g2d.setColor(JBColor.RED);
        // The border reuses the fill rectangle exactly, so the red outline frames the background
        // with no gap.
        g2d.drawRoundRect(targetRegion.x , targetRegion.y , fillWidth, targetRegion.height * (lineCode.length),  8, 8);
        g2d.dispose();
    }
}
