/*
 * Renders a "waiting" inlay: a rounded, theme-coloured box holding a loading icon and a localized
 * title, placed just after the text on the caret's line. The constructor captures that line's text
 * before the caret, or takes it as given when the caret sits in a fold region. paint measures the
 * text in the editor's plain font to find where the box starts, clamping it so the box stays
 * inside the visible editor width. paintIcon rasterizes the icon into an offscreen image and
 * reports how far the text must shift right. Mouse input is ignored.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.util.SpiritStringUtil;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ShowWaitInlayRenderer
 *
 */
public class ShowWaitInlayRenderer implements PromptInlayRenderer, InputHandler {
    private static final Logger log = LoggerFactory.getLogger(ShowWaitInlayRenderer.class);
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    private static final Icon LOADING_ICON_SVG = IconLoader.getIcon("icons/loading.svg",
            ShowWaitInlayRenderer.class);

    private static final int ICON_WIDTH = 24;
    // 导航区域到左侧边界距离
    private static final int HEAD_GAP = 30;

    /**
     * Editor plain font captured at construction; used only to measure the caret-line text, not to
     * draw the title.
     */
    private Font font;
    private String lineTextBeforeCursor = StringUtils.EMPTY;

    private final int iconGap;
    private Inlay<PromptInlayRenderer> inlay;

    /**
     * Its visible area bounds how far right the box may be drawn.
     */
    private final Editor globalEditor;

    /**
     * Outside fold regions the text is the document substring from the caret line's start to the
     * caret, with tabs expanded by replaceTab using the editor indent; a caret at offset 12 on a
     * line starting at offset 4 yields 8 characters before expansion.
     */
    public ShowWaitInlayRenderer(Editor editor, boolean isFoldRegion, String beforeCursor) {
        this.globalEditor = editor;
        // Constant gap, so calcWidthInPixels always gives 30 + (24 + 100)*3 - 25 = 377 px.
        this.iconGap = 100;
        font = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);
        int cursorOffset = editor.getCaretModel().getOffset();
        int cursorLine = editor.getDocument().getLineNumber(cursorOffset);
        int lineStartOffset = editor.getDocument().getLineStartOffset(cursorLine);
        EditorUtil.getVisualLineEndOffset(editor, 1);
        int indentNum = SpiritStringUtil.getIndentNum(editor);
        // 判断当前光标所在行是否是折叠行
        if (isFoldRegion) {
            lineTextBeforeCursor = beforeCursor;
        } else {
            lineTextBeforeCursor = SpiritStringUtil.replaceTab(editor.getDocument().getText()
                .substring(lineStartOffset , cursorOffset), indentNum);
        }
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return HEAD_GAP + (ICON_WIDTH + iconGap) * 3 - 25;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return ICON_WIDTH;
    }

    @Override
    public void paint(@NotNull Inlay inlay,
            @NotNull Graphics2D graph,
            @NotNull Rectangle2D region,
            @NotNull TextAttributes textAttributes) {
        // Preferred width of the background box.
        int minWidth = 150;
        // Equals iconGap (100), so the box is filled 200 px tall and the clip set below cuts it to
        // the inlay height.
        int textBackgroundHeight = iconGap;
        // 给Graphics进行Antialias属性的设置
        Graphics2D g2 = (Graphics2D) graph.create();
        // 计算text的宽度
        int linePixelWidth = GraphicsUtil.stringWidth(this.lineTextBeforeCursor, this.font);
        // 获取editor界面可绘制区域的宽度
        Rectangle editorRectArea = globalEditor.getScrollingModel().getVisibleArea();
        int maxDrawWidth = editorRectArea.width;
        // 确定text贴附在预测区域后的标注区间宽度
        int adjustedLinePixelWidth = linePixelWidth;
        int adjustedTextBackgroundWidth = minWidth;
        // The box width becomes min(150, visible width), so it never exceeds the visible area.
        if (minWidth > maxDrawWidth) {
            adjustedTextBackgroundWidth = maxDrawWidth;
        }
        // 横坐标坐标后移距离的处理
        if (adjustedLinePixelWidth + adjustedTextBackgroundWidth > maxDrawWidth) {
            // Moves the box left so its right edge meets the visible edge; with 600 px visible,
            // 500 px of text and a 150 px box, x becomes 450. Because the box is at most the
            // visible width, x stays at or above zero here.
            adjustedLinePixelWidth = maxDrawWidth - adjustedTextBackgroundWidth;
        }

        UISettings.setupAntialiasing(g2);

        // 将g的坐标系移到grey文字的位置
        g2.translate(adjustedLinePixelWidth, region.getY());

        // Left of the pair is the background colour and right is the text colour; see getColors.
        Color backgroundColor = getColors().getLeft();
        Color textColor = getColors().getRight();
        // 设置剪裁区域，防止在preview区域再绘制区域背景，导致preview的text背景异常
        g2.setClip(0, 0, (int) region.getWidth(), (int) region.getHeight());

        // 设置标注背景区域的背景色
        Color revisionInfoColor = backgroundColor;
        g2.setColor(revisionInfoColor);
        // Filled with corner arcs of 6 px, starting at the translated origin, which is the end of
        // the line text.
        g2.fillRoundRect(0, 0, adjustedTextBackgroundWidth, textBackgroundHeight * 2, 6, 6);
        float delta = 4.0f;
        float size = delta;
        g2.setStroke(new BasicStroke(size));

        // 8 px inner padding before the icon.
        g2.translate(8, 0);
        int iconOffset = paintIcon(g2, LOADING_ICON_SVG, 0);
        // Text starts after the icon's scaled width plus a 4 px gap.
        g2.translate(iconOffset + 4, 0);

        g2.setColor(textColor);
        // A fixed 12-point default-family font is used for the title, independent of the editor
        // font; the baseline sits at y = 17.
        g2.setFont(new Font(null, Font.PLAIN, 12));
        g2.drawString(I18nBundle.message("code.generation.inlay.task.title"), 0.0F, 17.0F);

        g2.dispose();
    }

    /**
     * Only the exact theme name "light" selects a pale background with black text; any other value
     * gives dark grey with white text.
     */
    private Pair<Color, Color> getColors() {
        if (UiUtils.getEditorThemeColor().equals("light")) {
            return Pair.of(new Color(249, 244, 243), Color.BLACK);
        } else {
            return Pair.of(new Color(60, 63, 65), Color.WHITE);
        }
    }

    /**
     * Draws the icon into a translucent image of the icon's own size, scaled by fontSize /
     * iconWidth; a 12-point font and a 16 px icon give 0.75, so the icon content shrinks to 12 px
     * and 12 is returned. The image is drawn at x with a top padding of (26 - fontSize) / 2, here
     * 7 px.
     */
    private int paintIcon(Graphics2D graphics2D, Icon icon, int x) {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        BufferedImage image = configuration.createCompatibleImage(iconWidth, iconHeight, Transparency.TRANSLUCENT); //获取兼容图像
        Graphics2D iconGraphics = image.createGraphics();
        // Style
        Font newFont = iconGraphics.getFont();
        // 根据图像宽度计算缩放比例，使font的宽度也缩放到相同比例
        double zoomLevel = (double) newFont.getSize() / image.getWidth();
        //将绘制原语和图像本身按给定比例缩放
        iconGraphics.scale(zoomLevel, zoomLevel);
        // scale后的icon width
        int scaledWidth = (int) (iconWidth * zoomLevel);
        // Draw Icon
        icon.paintIcon(null, iconGraphics, 0, 0);
        iconGraphics.dispose();
        // Draw Image
        int height = 26;
        int yPadding = (height - iconGraphics.getFont().getSize()) / 2;
        graphics2D.drawImage(image, x, yPadding, null);
        return scaledWidth;
    }

    /**
     * Stores the handle that getInlay returns; it stays null until this is called.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @NotNull
    @Override
    public List<String> getContentLines() {
        return null;
    }

    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return inlay;
    }

    @NotNull
    @Override
    public PromptCompletionType getType() {
        return null;
    }

    /**
     * Mouse input on this inlay is ignored, as are the two handlers below.
     */
    @Override
    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
    }

    @Override
    public void mouseExited() {
    }
}
