/*
 * Base renderer for next-edit inlays. It holds the editor, its project and two pairs of pixel
 * offsets that are added to an inlay's target region when drawing. Subclasses set the offsets with
 * updateCurX, updateTipCurX or updateDiffCoordinate, then call the Graphics2D paint helpers. Those
 * helpers draw a rounded box styled for a shortcut, a label tip or a diff block, then draw the
 * text character by character and dispose the Graphics2D. paintBottomComponent instead anchors its
 * box at the bottom centre of the visible area and stores the resulting offset. Text widths,
 * longest rows and render sizes come from the project-level NextEditComponentManager, which also
 * receives curX and curY.
 */
package com.huawei.snap.nes.render;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.nes.NextEditComponentManager;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import org.jetbrains.annotations.NotNull;

public class NextEditRender implements EditorCustomElementRenderer {

    /**
     * Taken from the editor at construction; it is used to look up the per-project
     * NextEditComponentManager.
     */
    final Project project;
    final Editor editor;
    /**
     * Pixel offsets from the inlay's target region to where tips and shortcut boxes are drawn.
     * They are written by updateCurX, updateTipCurX and the shortcut branch of
     * paintBottomComponent.
     */
    int curX = 0;
    int curY = 0;
    /**
     * Offsets used instead of curX/curY when a paint call passes isDiffCover; only
     * updateDiffCoordinate writes them.
     */
    int diffCurX = 0;
    int diffCurY = 0;

    /**
     * 构造函数，初始化编辑器和项目
     * @param editor 编辑器实例
     */
    public NextEditRender(Editor editor) {
        this.editor = editor;
        this.project = editor.getProject();
    }


    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // A zero width means the base renderer takes no space in the line; subclasses that need
        // room override this.
        return 0;
    }

    /**
     * 重写的paint方法，委托给EditorCustomElementRenderer的默认实现
     */
    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g,
                      @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        // Inlay paint does nothing extra here; subclasses override it and call the Graphics2D
        // overload themselves.
        EditorCustomElementRenderer.super.paint(inlay, g, targetRegion, textAttributes);
    }

    /**
     * 渲染代码的核心方法，将代码绘制到Graphics2D上
     * @param g2d Graphics2D对象，用于绘图
     * @param targetRegion 目标渲染区域
     * @param code 要渲染的代码字符串
     * @param isShortCut 是否显示快捷键提示
     * @param isLabelTip 是否显示标签提示
     * @param isDiffCover 是否使用差异块的偏移量（updateDiffCoordinate）
     */
    public void paint(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion,
                      String code, boolean isShortCut, boolean isLabelTip, boolean isDiffCover) {
        try {
            EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
            FontMetrics fontMetrics = g2d.getFontMetrics();
            // Each line is drawn one target-region height below the previous one, so the region
            // height acts as the row height.
            String[] lineCode = code.split("\n");
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Shortcut styling wins over label styling, which wins over diff styling when several
            // flags are set.
            if (isShortCut) {
                // 快捷键提示圆角框
                drawShortcutRound(g2d, targetRegion, colorsScheme.getColor(EditorColors.GUTTER_BACKGROUND));
            } else if (isLabelTip) {
                // 提示标签圆角背景
                drawTipsRound(g2d, targetRegion, colorsScheme.getDefaultBackground());
            } else {
                // 绘制Diff变量代码的圆角边框
                drawDiffRound(g2d, targetRegion, lineCode.length, colorsScheme.getDefaultBackground(), isDiffCover);
            }
            
            // 设置文本绘制信息
            g2d.setColor(colorsScheme.getDefaultForeground());
            // Centres the longest line in the region, with a 2 px nudge that matches the 2 px
            // inset of the shortcut and tip boxes. For example, a 100 px region and 60 px text
            // give x + 2 + 20.
            int codeX = targetRegion.x + 2 + (targetRegion.width - getLongestTextWidth(code)) / 2;
            // The baseline sits one ascent below the top plus half of the spare height, which
            // centres one text line vertically in the row.
            int codeY = targetRegion.y + fontMetrics.getAscent() + (targetRegion.height - fontMetrics.getHeight()) / 2;
            // Text takes the same offset pair that the box used, so it lands inside the box that
            // was just drawn.
            codeX = isDiffCover ? codeX + diffCurX : codeX + curX;
            codeY = isDiffCover ? codeY + diffCurY : codeY + curY;
            
            // 逐行绘制文本
            for (String s : lineCode) {
                // 绘制文本
                drawStringByChar(g2d, s, codeX, codeY);
                // 移动到下一行
                codeY += targetRegion.height;
            }
            // 重绘组件
            editor.getComponent().updateUI();
        } finally {
            // The Graphics2D is always disposed, so callers must pass a copy such as one made with
            // g.create(), not the editor's own Graphics.
            g2d.dispose();
        }
    }

    /**
     * 在编辑器底部中央渲染提示信息
     * @param g2d Graphics2D对象，用于绘图
     * @param targetRegion 目标渲染区域
     * @param text 要显示的提示文本
     * @param marginLeft 左边距
     * @param isShortcut 是否显示快捷键提示
     */
    public void paintBottomComponent(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, String text, int marginLeft, boolean isShortcut) {
        try {
            EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
            FontMetrics fontMetrics = g2d.getFontMetrics();

            // 获取编辑器内可视的底部中央区域
            Rectangle bottomCenterArea = getBottomCenterArea(g2d);

            // bottomCenterArea is already in content space, the same space as g2d and targetRegion,
            // so no scroll offset is subtracted.
            int yOffset = 0;

            // 设置反锯齿渲染提示
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Only the shortcut form gets a gutter-coloured fill, a grey border and updated
            // offsets; the other form gets a plain background fill.
            if (isShortcut) {
                g2d.setColor(colorsScheme.getColor(EditorColors.GUTTER_BACKGROUND));
                g2d.fillRoundRect(bottomCenterArea.x + marginLeft, bottomCenterArea.y - yOffset, targetRegion.width - 1, targetRegion.height, 8, 8);

                // 设置边框颜色并绘制圆角矩形边框
                g2d.setColor(JBColor.GRAY);
                g2d.drawRoundRect(bottomCenterArea.x + marginLeft, bottomCenterArea.y - yOffset, targetRegion.width - 1, targetRegion.height, 8, 8);

                // Records how far the bottom-centre box lies from the inlay's own region and
                // publishes both values to the manager.
                curX = bottomCenterArea.x - targetRegion.x;
                NextEditComponentManager.getInstance(project).setCurX(curX);

                curY = bottomCenterArea.y - yOffset - targetRegion.y;
                NextEditComponentManager.getInstance(project).setCurY(curY);
            } else {
                g2d.setColor(colorsScheme.getDefaultBackground());
                // The 2 px shift here pairs with the 2 px added to codeX below for the
                // non-shortcut form.
                g2d.fillRoundRect(bottomCenterArea.x + marginLeft + 2, bottomCenterArea.y - yOffset, targetRegion.width - 1, targetRegion.height, 8, 8);
            }

            g2d.setColor(colorsScheme.getDefaultForeground());
            // The text is centred within a box of the target-region width that starts at the box's
            // left edge plus the margin.
            int codeX = bottomCenterArea.x + marginLeft + (targetRegion.width - getLongestTextWidth(text)) / 2;
            int codeY = bottomCenterArea.y - yOffset + fontMetrics.getAscent() + (targetRegion.height - fontMetrics.getHeight()) / 2;
            codeX = isShortcut ? codeX : codeX + 2;

            // 绘制文本
            drawStringByChar(g2d, text, codeX, codeY);
        } finally {
            g2d.dispose();
        }

        // Called after the finally block, so it still runs when painting fails part-way.
        editor.getComponent().updateUI();
    }

    /**
     * 可视区域底部中央点
     *
     * @param height 距底部的高度
     * @return 底部中央点
     */
    public Point getBottomCenterPoint(int height) {
        // 获取视图的可视区域
        Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();

        // 计算可视区域的中心X和底部Y坐标
        int centerX = visibleArea.x + visibleArea.width / 2;
        // For example, a visible area starting at y 500 with height 400, and a height of 18, gives
        // a bottom y of 882.
        int bottomY = visibleArea.y + visibleArea.height - height;

        // 返回视图底部中央点的坐标
        return new Point(centerX, bottomY);
    }

    /**
     * 可视化区域中间位置
     *
     * @param g2d 背景
     * @return 底部中央区域
     */
    public Rectangle getBottomCenterArea(@NotNull Graphics2D g2d) {
        FontMetrics fontMetrics = g2d.getFontMetrics();
        // One font line height serves both as the distance from the visible bottom and as the box
        // height.
        int height = fontMetrics.getHeight();

        // 获取编辑器内可视的底部中央点
        Point bottomCenterPoint = getBottomCenterPoint(height);

        // jump按钮宽度 = 快捷键宽度（字符 + 间距）+ 文本宽度
        int totalWidth = fontMetrics.stringWidth(getShortCut()) + 8 + getLongestTextWidth(I18nBundle.message("next.edit.suggestion.jump"));

        // 调整坐标，使中心点位于编辑器底部中央
        int rectX = bottomCenterPoint.x - totalWidth / 2;
        // Centring on the point puts the box between 1.5 and 0.5 line heights above the visible
        // bottom. With an 18 px line, the top is 27 px and the bottom 9 px above it.
        int rectY = bottomCenterPoint.y - height / 2;

        // 返回背景区域的Rectangle对象
        return new Rectangle(rectX, rectY, totalWidth, height);
    }

    /**
     * 代码渲染字符
     *
     * @param g2d 背景
     * @param s   字符
     * @param x   x坐标
     * @param y   y坐标
     */
    private void drawStringByChar(@NotNull Graphics2D g2d, String s, int x, int y) {
        // Each character is drawn and measured on its own, so a font can be chosen per character
        // and the advance uses that font's width.
        for (Character c : s.toCharArray()) {
            // 判断字符是否为中文汉字
            if (c >= 0x4E00 && c <= 0x9FFF) {
                // 设置中文字体
                setChineseFont(g2d);
                // 绘制中文汉字
                g2d.drawString(String.valueOf(c), x, y);
            } else {
                // Non-ideograph characters get the editor's plain font again, which also undoes
                // the font set for a previous CJK character.
                g2d.setFont(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
                // 绘制非中文汉字
                g2d.drawString(String.valueOf(c), x, y);
            }

            // Measured after the font is set, so the advance matches the glyph just drawn.
            int charWidth = g2d.getFontMetrics().stringWidth(String.valueOf(c));
            // 移动到下一个字符位置
            x += charWidth;
        }
    }

    /**
     * 差异代码的边框
     *
     * @param g2d          背景
     * @param targetRegion 渲染区
     * @param lineCodeNum  行数
     * @param colorsScheme 背景色
     * @param isDiffCover  是否使用差异块偏移量
     */
    private void drawDiffRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, int lineCodeNum, Color colorsScheme, boolean isDiffCover) {
        //绘制差异代码背景
        int diffX = isDiffCover ? diffCurX : curX;
        // The same pair chosen here must be used for the text, or the text drifts outside the box.
        int diffY = isDiffCover ? diffCurY : curY;

        g2d.setColor(colorsScheme);
        // One row height per code line; the width is 1 px narrower so the stroke of the border
        // stays within the region width.
        g2d.fillRoundRect(targetRegion.x + diffX, targetRegion.y + diffY,
                targetRegion.width - 1, targetRegion.height * (lineCodeNum), 8, 8);

        //绘制差异代码边框
        g2d.setColor(JBColor.GREEN);
        g2d.drawRoundRect(targetRegion.x + diffX, targetRegion.y + diffY,
                targetRegion.width - 1, targetRegion.height * (lineCodeNum), 8, 8);
    }

    /**
     * 提示标签的背景
     *
     * @param g2d          背景
     * @param targetRegion 渲染区
     * @param colorsScheme 背景色
     */
    private void drawTipsRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, Color colorsScheme) {
        //绘制提示标签背景
        g2d.setColor(colorsScheme);
        // Uses the same 2 px inset and curX/curY as the text centring in paint.
        g2d.fillRoundRect(targetRegion.x + curX + 2, targetRegion.y + curY, targetRegion.width - 1, targetRegion.height, 8, 8);
    }

    /**
     * 快捷键提示边框
     *
     * @param g2d          背景
     * @param targetRegion 渲染区
     * @param colorsScheme 背景色
     */
    private void drawShortcutRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, Color colorsScheme) {
        // 绘制快捷键的圆角背景
        g2d.setColor(colorsScheme);
        // Fill and border share one rectangle, so the grey border fits the gutter-coloured
        // background exactly.
        g2d.fillRoundRect(targetRegion.x + curX + 2, targetRegion.y + curY, targetRegion.width - 1, targetRegion.height, 8, 8);

        // 绘制快捷键的圆角边框
        g2d.setColor(JBColor.GRAY);
        g2d.drawRoundRect(targetRegion.x + curX + 2, targetRegion.y + curY, targetRegion.width - 1, targetRegion.height, 8, 8);
    }

    public int getLongestTextWidth(String text) {
        // Width in pixels of the widest line of the text, as measured by the manager for this
        // editor.
        return NextEditComponentManager.getInstance(project).getLongestTextWidth(editor, text);
    }

    public int getLongestTextRowNum(int startLine, int endLine) {
        // Document line with the longest text between the two lines, as found by the manager.
        return NextEditComponentManager.getInstance(project).getLongestTextRowNum(editor, startLine, endLine);
    }

    /**
     * 获取快捷键
     *
     * @return 快捷键
     */
    public String getShortCut() {
        // The formatted shortcut bound to the apply action; its width sizes both the shortcut box
        // and the bottom jump box.
        return ShortcutsUtil.getShortCutFormatted("nexteditsuggestion.applyInlays");
    }

    /**
     * 更新 render在代码中的位置
     *
     * @param nextEditData nextEdit数据
     */
    public void updateCurX(NextEditData nextEditData) {
        int startLine = nextEditData.getStartLine();
        // The edit's last line, clamped to the document's last line. For example, start 10 with 3
        // code lines gives 12; with only 11 document lines it gives 10, which is the start line,
        // so curX becomes 0.
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;
        curX = getRenderCurX(nextEditData.getStartLine(), endLine);

        // The new offset is also pushed to the manager, not just kept in this instance.
        NextEditComponentManager.getInstance(project).setCurX(curX);
    }

    /**
     * 更新提示的横向位置
     *
     * @param nextEditData nextEdit数据
     */
    public void updateTipCurX(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        int visibleWidth = editor.getScrollingModel().getVisibleArea().width;
        // Each measured width gets 8 px of padding, as the shortcut box in ShortcutRender does.
        int diffCode = getLongestTextWidth(nextEditData.getSuggestCode()) + 8;
        int cur = editor.offsetToXY(document.getLineEndOffset(nextEditData.getStartLine())).x;
        int shortcutWidth = getLongestTextWidth(getShortCut()) + 8;
        int tab = getLongestTextWidth(I18nBundle.message("next.edit.suggestion.replace")) + 8;
        // Only the start line and the four lines after it are searched for the widest line.
        int maxCodeLine = getLongestTextRowNum(startLine, startLine + 4);
        int maxCodeXObj = editor.offsetToXY(document.getLineEndOffset(maxCodeLine)).x;

        //边界判断
        if (maxCodeXObj + getRenderWidth(nextEditData) > visibleWidth) {
            // When the render would overflow the visible width, the tip goes to the right of the
            // widest nearby line plus the suggestion's width, measured from the start line's end.
            curX = maxCodeXObj - cur + diffCode;
        } else {
            //编辑器可视最远X - 当前代码的结尾X - 快捷键宽度 - 跳转提示标签宽度
            curX = visibleWidth - cur - shortcutWidth - tab;
        }

        // Only curX is changed here; curY keeps its last value.
        NextEditComponentManager.getInstance(project).setCurX(curX);
    }

    /**
     * 设置差异块的位置
     *
     * @param nextEditData nextEdit数据
     */
    public void updateDiffCoordinate(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        // Same clamped end line as updateCurX, so both place relative to the same last line.
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;
        int visibleWidth = editor.getScrollingModel().getVisibleArea().width;
        Point currentEndLineObjPoint = editor.offsetToXY(document.getLineEndOffset(endLine));
        int maxCodeLine = getLongestTextRowNum(startLine, startLine + 4);
        int maxCodeXObj = editor.offsetToXY(document.getLineEndOffset(maxCodeLine)).x;
        //边界判断
        if (maxCodeXObj + getRenderWidth(nextEditData) > visibleWidth) {
            // On overflow, the block starts at the widest nearby line's end, measured from the end
            // line's end.
            diffCurX = maxCodeXObj - currentEndLineObjPoint.x;
        } else {
            // Otherwise the block is right-aligned so that its render width ends at the visible
            // width.
            diffCurX = visibleWidth - currentEndLineObjPoint.x - getRenderWidth(nextEditData);
        }

        int startLineObjPointY = editor.offsetToXY(document.getLineEndOffset(startLine)).y;
        // A negative value lifts the block from the end line up to the start line. For example, an
        // end line two 18 px rows lower gives -36.
        diffCurY = startLineObjPointY - currentEndLineObjPoint.y;
    }

    private int getRenderWidth(NextEditData nextEditData) {
        return NextEditComponentManager.getInstance(project).getRenderWidth(editor, nextEditData);
    }

    private int getCodeLineNum(NextEditData nextEditData) {
        return NextEditComponentManager.getInstance(project).getCodeLineNum(nextEditData);
    }

    /**
     * 计算render相对起始行结尾的横向偏移量
     */
    private int getRenderCurX(int startLine, int endLine) {
        // A one-line edit has nothing wider to clear, so no offset is needed.
        if (startLine == endLine) return 0;
        Document document = editor.getDocument();
        // The longest line in the range sets how far right the render must move to clear the code.
        int endLineRowNum = getLongestTextRowNum(startLine, endLine);

        //渲染的最大偏移坐标
        int endOffset = document.getLineEndOffset(endLineRowNum);
        // An x position in pixels within the editor's content, not a column.
        int endLineObjX = editor.offsetToXY(endOffset).x; //这个坐标单位是像素

        int startOffset = document.getLineEndOffset(startLine);
        int startLineObjX = editor.offsetToXY(startOffset).x;

        // Never negative: if the start line already reaches at least as far, the offset stays 0.
        return endLineObjX > startLineObjX ? endLineObjX - startLineObjX : 0;
    }

    /**
     * Keeps the current style and size but takes the family of the editor content component's font
     * for ideograph glyphs.
     */
    private void setChineseFont(@NotNull Graphics2D g2d) {
        Font oldFont = g2d.getFont();
        Font defaultFont = editor.getContentComponent().getFont();
        Font newFont = new Font(defaultFont.getFontName(), oldFont.getStyle(), oldFont.getSize());
        g2d.setFont(newFont);
    }

}
