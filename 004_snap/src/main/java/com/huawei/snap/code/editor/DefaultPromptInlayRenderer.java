/*
 * Renders completion lines inside an editor inlay as grey italic text in the editor's font. The
 * platform asks calcWidthInPixels and calcHeightInPixels for the inlay's size and then calls paint
 * to draw it. All three work from the same lines, the request's tab width and the editor's line
 * height, so the size matches what is drawn. The Inlay reference is supplied after construction
 * through setInlay.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.util.SpiritStringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Draws completion text as grey "ghost text": inline or after the line end on the caret line, or as
 * a block of lines below it.
 */
public class DefaultPromptInlayRenderer implements PromptInlayRenderer {
    /**
     * Medium grey (RGB 128, 128, 128) is used for every line, whatever the color scheme or the
     * passed text attributes.
     */
    private static final Color GHOST_TEXT_COLOR = new Color(128, 128, 128);

    private final EditorRequest request;

    private final PromptCompletionType type;

    private final List<String> lines;

    /**
     * Not final, because it is set after the renderer is built; getInlay returns null until then.
     */
    private Inlay<PromptInlayRenderer> inlay;

    public DefaultPromptInlayRenderer(@NotNull EditorRequest request, @NotNull PromptCompletionType type,
                                      @NotNull List<String> lines) {
        this.request = request;
        this.type = type;
        this.lines = lines;
    }

    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @NotNull
    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return inlay;
    }

    @NotNull
    @Override
    public List<String> getContentLines() {
        return lines;
    }

    @NotNull
    @Override
    public PromptCompletionType getType() {
        return type;
    }

    public EditorRequest getRequest() {
        return request;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        Editor editor = inlay.getEditor();
        FontMetrics metrics = editor.getContentComponent().getFontMetrics(font(editor));
        // Tabs are expanded with the request's tab width before measuring, so a line is measured
        // the same way paint draws it.
        int tabSize = request.getTabWidth();
        int width = 0;
        // The width is that of the widest line; for lines "ab" and "abcd" it is the width of
        // "abcd".
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(SpiritStringUtil.replaceTab(line, tabSize)));
        }
        // An inlay of zero width is not shown; empty text keeps one pixel.
        return Math.max(width, 1);
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        int lineHeight = inlay.getEditor().getLineHeight();
        // Only BLOCK inlays grow with the line count: three lines give 3 × lineHeight, and an
        // empty BLOCK still gets one line. Every other type takes a single line height.
        return type == PromptCompletionType.BLOCK ? lineHeight * Math.max(lines.size(), 1) : lineHeight;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics2D graphics, @NotNull Rectangle2D targetRegion,
                      @NotNull TextAttributes textAttributes) {
        Editor editor = inlay.getEditor();
        // Drawing on a copy keeps the font and color changes out of the editor's graphics, and the
        // finally disposes the copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setFont(font(editor));
            g2.setColor(GHOST_TEXT_COLOR);
            int lineHeight = editor.getLineHeight();
            int ascent = editor.getAscent();
            int tabSize = request.getTabWidth();
            for (int i = 0; i < lines.size(); i++) {
                // Line i is drawn at the region's left edge with its baseline at y + i ×
                // lineHeight + ascent. With a height of 18 and an ascent of 14, the second line's
                // baseline is 32 pixels below the top of the region.
                g2.drawString(SpiritStringUtil.replaceTab(lines.get(i), tabSize), (float) targetRegion.getX(),
                        (float) (targetRegion.getY() + i * lineHeight + ascent));
            }
        } finally {
            g2.dispose();
        }
    }

    private static Font font(Editor editor) {
        // The italic editor font is used for both measuring and painting, so the computed width
        // fits the drawn text.
        return editor.getColorsScheme().getFont(EditorFontType.ITALIC);
    }
}
