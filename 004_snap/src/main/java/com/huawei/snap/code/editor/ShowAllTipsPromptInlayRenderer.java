/*
 * Draws a one-line toolbar inlay under the caret line with a logo and clickable items: accept,
 * accept by word, cancel, previous, next, regenerate, a "chosen/total" counter and a "more" menu.
 * The constructor measures the text left of the caret so the box lines up with the code. It also
 * sums the item widths to size the box. Each paint resets the drawing cursor and colours, then
 * draws the items left to right through translate, which records each clickable item's horizontal
 * hit range. Mouse moves and clicks compare the pointer x against those ranges, so hit testing
 * only works after at least one paint.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.toolwindow.PromptPanelManager;
import com.huawei.snap.code.util.SpiritStringUtil;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer and input handler for the same inlay, so the hit ranges written in paint are read back
 * directly by the mouse callbacks.
 */
@Slf4j
public class ShowAllTipsPromptInlayRenderer implements PromptInlayRenderer, InputHandler {
    private final Editor editor;
    /**
     * Set through setInlay after the inlay is created; mouseMoved and mouseExited call update on
     * it, so it must be set before the pointer reaches the inlay.
     */
    private Inlay<PromptInlayRenderer> inlay;

    /**
     * 推荐框背景颜色
     */
    private Color tipBackgroundColor;
    /**
     * 推荐框宽度
     */
    private int tipWidth = 770;
    /**
     * 推荐框高度
     */
    private static final int TIP_HEIGHT = 26;
    /**
     * 推荐框圆角边长
     */
    private static final int TIP_ARC_WIDTH = 6;
    /**
     * 文本域始点到内容框始端的距离
     */
    private final int tipMarginLeft;

    /**
     * hover区域背景颜色
     */
    private Color hoverBackgroundColor;
    /**
     * 鼠标悬浮圆角边长
     */
    private static final int HOVER_ARC_WIDTH = 4;
    /**
     * 鼠标悬浮区域水平延伸宽度
     */
    private static final int HOVER_PADDING_LEFT = 4;
    /**
     * hover区域垂直上边缩进
     */
    private static final int HOVER_MARGIN_TOP = 2;

    /**
     * logo图标的宽度
     */
    private static final int ICON_WIDTH = 16;

    /**
     * 分隔线的宽度
     */
    private static final int SEPARATOR_WIDTH = 1;
    /**
     * 分隔线的高度
     */
    private static final int SEPARATOR_HEIGHT = 16;
    /**
     * 分隔线颜色
     */
    private Color separatorColor;

    /**
     * 提示说明文本的样式
     */
    private static final Font LABEL_FONT = new Font(null, Font.PLAIN, 12);
    /**
     * 提示说明文本的颜色
     */
    private Color labelColor;
    /**
     * y坐标
     */
    private static final int LABEL_Y = 17;

    /**
     * 快捷键文本的样式
     */
    private static final Font SHORTCUT_FONT = new Font(null, Font.PLAIN, 12);
    /**
     * 快捷键文本的颜色
     */
    private Color shortcutColor;
    /**
     * 快捷键文本框的边线宽度
     */
    private static final int SHORTCUT_BORDER_WIDTH = 1;
    /**
     * 快捷键文本框的边线颜色
     */
    private Color shortcutBorderColor;
    /**
     * 快捷键文本框的圆角边长
     */
    private static final int SHORTCUT_BORDER_REDIUS = 4;
    /**
     * 快捷键盒子左侧补齐
     */
    private static final int SHORTCUT_PADDING_LEFT = 4;
    /**
     * 快捷键盒子顶部边距
     */
    private static final int SHORTCUT_MARGIN_TOP = 4;

    /**
     * logo和说明间隔
     */
    private static final int GAP_ICON_LABEL = 4;
    /**
     * 说明和快捷键盒子间隔
     */
    private static final int GAP_LABEL_SHORTCUT = 4;

    /**
     * Icons are loaded once per class and shared by every renderer instance.
     */
    private static final Icon ICON_LOGO = IconLoader.getIcon("icons/logo.svg", ShowAllTipsPromptInlayRenderer.class);
    private static final Icon ICON_MORE = IconLoader.getIcon("icons/more_vertical.svg", ShowAllTipsPromptInlayRenderer.class);

    private static final Icon RIGHT_ICON_SVG = IconLoader.getIcon("/icons/right.svg", ShowAllTipsPromptInlayRenderer.class);

    /**
     * One toolbar item: optional icon, label and shortcut text, plus a hit range that exists only
     * when canClick is true.
     */
    @Data
    private static class Operation {
        Icon icon;
        String label;
        String shortcut;
        boolean canClick;
        Position hotArea;

        public Operation(Icon icon, String label, String shortcut, boolean canClick) {
            this.icon = icon;
            this.label = label;
            this.shortcut = shortcut;
            this.canClick = canClick;
            if (canClick) {
                // Coordinates stay 0.0 until paintOpt first fills them in.
                hotArea = new Position();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            // Because equality uses only the label, two items with null labels, such as the "more"
            // item, compare equal.
            Operation operation = (Operation) o;
            // equals的判别只根据label判断
            return Objects.equals(label, operation.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label);
        }

        /**
         * Hit rectangle in the paint coordinate space; x1..x2 is the horizontal span the mouse
         * handlers test.
         */
        @Data
        private static class Position {
            double x1;
            double y1;
            double x2;
            double y2;
        }
    };
    /**
     * Labels are localized and shortcut texts formatted when the renderer is constructed, so a
     * keymap change shows only in renderers built after it.
     */
    private Operation OPT_ACCEPT =
        new Operation(null, I18nBundle.message("code.generation.accept"), ShortcutsUtil.getShortCutFormatted("codespirit.applyInlays"), true);
    private Operation OPT_ACCEPT_BY_WORD =
        new Operation(null, I18nBundle.message("code.generation.accept.word"), ShortcutsUtil.getShortCutFormatted("EditorNextWord"), true);
    private Operation OPT_ESC =
        new Operation(null, I18nBundle.message("code.generation.cancel"), ShortcutsUtil.getShortCutFormatted("codespirit.endRequest"), true);
    private Operation OPT_PREV =
        new Operation(null, I18nBundle.message("code.generation.prev"), ShortcutsUtil.getShortCutFormatted("codespirit.cyclePrevInlays"), true);
    private Operation OPT_NEXT =
        new Operation(null, I18nBundle.message("code.generation.next"), ShortcutsUtil.getShortCutFormatted("codespirit.cycleNextInlays"), true);
    private Operation OPT_REGENERATE =
        new Operation(null,
            I18nBundle.message("code.generation.regenerate"),
            ShortcutsUtil.getShortCutFormatted("codespirit.regenerate"),
            true);
    /**
     * Not clickable, so it has no hit range; its label is overwritten on every paint with the
     * current counts.
     */
    private static final Operation OPT_RESULT = new Operation(null, "1/1", null, false);
    /**
     * Held per renderer, so its hot area is rewritten only when this renderer paints.
     */
    private final Operation OPT_MORE = new Operation(ICON_MORE, null, null, true);
    /**
     * Menu text for the only entry in the "more" popup.
     */
    private static final String OPT_MORE_MENU_ALWAYS_HIDE =  I18nBundle.message("code.generation.more.always.hide");


    private final int resultCount;
    private final int chooseCount;

    /**
     * Static, so it is shared by all renderer instances; paintOpt highlights any clickable item
     * equal to it by label.
     */
    private static Operation hoveredOperation;

    /**
     * Running total of every translate since reset, that is, the current drawing origin relative
     * to the inlay's graphics; used to record hit ranges.
     */
    private double curX = 0;
    private double curY = 0;

    /**
     * countSize and chooseCount feed the "chosen/total" counter. When isFoldRegion is true,
     * beforeCursor replaces the document text from the line start to the caret.
     */
    public ShowAllTipsPromptInlayRenderer(
        int countSize, int chooseCount, String scoreParam, Editor editor, boolean isFoldRegion, String beforeCursor) {
        this.editor = editor;
        this.resultCount = countSize;
        this.chooseCount = chooseCount;
        // Caret offset to line number to line start gives the slice of text left of the caret on
        // its line.
        int caretOffset = editor.getCaretModel().getOffset();
        int line = editor.getDocument().getLineNumber(caretOffset);
        int lineStartOffset = editor.getDocument().getLineStartOffset(line);
        // 替换tab为给定的空格数
        int indendNum = SpiritStringUtil.getIndentNum(editor);

        // 计算光标所在左侧的占位宽度，以确保tip框与编辑器左侧缩进对齐
        String preStr;
        if (isFoldRegion) {
            preStr = beforeCursor;
        } else {
            // Tabs are expanded to the editor's indent width before measuring. For example, with
            // indent 4, "\tfoo" becomes "    foo", which is 7 characters wide in the editor font.
            preStr = SpiritStringUtil.replaceTab(editor.getDocument().getText().substring(lineStartOffset, caretOffset), indendNum);
        }
        // Measured with the global scheme's plain editor font, so the pixel offset matches where
        // the caret's column is drawn.
        tipMarginLeft = GraphicsUtil.stringWidth(preStr,
            EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN));

        // 根据各操作项，动态计算宽度
        updateTipWidth();
    }

    /**
     * The sum uses the "1/1" placeholder counter label, not the real counts painted later.
     */
    private void updateTipWidth() {
        int optStrWidth = getOptWidth(OPT_ACCEPT.getIcon(), OPT_ACCEPT.getLabel(), OPT_ACCEPT.getShortcut());
        optStrWidth += getOptWidth(OPT_ACCEPT_BY_WORD.getIcon(), OPT_ACCEPT_BY_WORD.getLabel(), OPT_ACCEPT_BY_WORD.getShortcut());
        optStrWidth += getOptWidth(OPT_ESC.getIcon(), OPT_ESC.getLabel(), OPT_ESC.getShortcut());
        optStrWidth += getOptWidth(OPT_PREV.getIcon(), OPT_PREV.getLabel(), OPT_PREV.getShortcut());
        optStrWidth += getOptWidth(OPT_NEXT.getIcon(), OPT_NEXT.getLabel(), OPT_NEXT.getShortcut());
        optStrWidth += getOptWidth(OPT_REGENERATE.getIcon(), OPT_REGENERATE.getLabel(), OPT_REGENERATE.getShortcut());
        optStrWidth += getOptWidth(OPT_RESULT.getIcon(), OPT_RESULT.getLabel(), OPT_RESULT.getShortcut());
        optStrWidth += getOptWidth(OPT_MORE.getIcon(), OPT_MORE.getLabel(), OPT_MORE.getShortcut());
        // The fixed 200 covers the offsets paint adds outside the items: 8 before the logo, 16 for
        // the logo, 136 of left margins and 2 separators, which is 162 pixels.
        tipWidth = optStrWidth + 200;
    }

    /**
     * Includes the left offset because the inlay starts at the line start while the box is drawn
     * at the caret column.
     */
    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return tipWidth + tipMarginLeft;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return TIP_HEIGHT;
    }

    /**
     * Items are drawn strictly left to right. Each helper leaves the graphics translated to the
     * end of what it drew, so the order of calls fixes both layout and hit ranges.
     */
    @Override
    public void paint(
        @NotNull Inlay inlay,
        @NotNull Graphics2D graphics2D,
        @NotNull Rectangle2D targetRegion,
        @NotNull TextAttributes textAttributes) {
        // Must run first: curX and curY accumulate across translate calls and would drift on every
        // repaint otherwise. Colours are re-read so a scheme switch applies on the next paint.
        reset();
        // Works on a copy so the accumulated translations and colour or stroke changes never reach
        // the editor's own Graphics2D.
        Graphics2D g = (Graphics2D) graphics2D.create();

        paintTip(g, targetRegion);
        paintLogo(g);
        paintOpt(g, 12, OPT_ACCEPT);
        paintOpt(g, 16, OPT_ACCEPT_BY_WORD);
        paintOpt(g, 16, OPT_ESC);
        paintSeparator(g, 12);
        paintOpt(g, 12, OPT_PREV);
        paintOpt(g, 16, OPT_NEXT);
        paintOpt(g, 16, OPT_REGENERATE);
        paintSeparator(g, 12);
        // 校准数据
        OPT_RESULT.setLabel(this.chooseCount + "/" + this.resultCount);
        paintOpt(g, 12, OPT_RESULT);
        paintOpt(g, 12, OPT_MORE);

        g.dispose();
    }

    private void reset() {
        curX = 0;
        curY = 0;
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme scheme = editorColorsManager.getGlobalScheme();

        // Box background follows the gutter colour and the hover highlight follows the editor
        // background, so the highlight contrasts with the box.
        tipBackgroundColor = scheme.getColor(EditorColors.GUTTER_BACKGROUND);
        hoverBackgroundColor = scheme.getDefaultBackground();

        separatorColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);

        labelColor = scheme.getDefaultForeground();

        shortcutColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);
        shortcutBorderColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);
    }

    /**
     * Moves the origin to the caret column and the inlay's top, then draws the filled and outlined
     * box at local (0,0).
     */
    private void paintTip(@NotNull Graphics2D g, @NotNull Rectangle2D targetRegion) {
        translate(g, tipMarginLeft, targetRegion.getY());

        g.setColor(tipBackgroundColor);
        // The outline uses the shortcut border colour, which is the line-number colour.
        g.fillRoundRect(0, 0, tipWidth, TIP_HEIGHT, TIP_ARC_WIDTH, TIP_ARC_WIDTH);
        g.setColor(shortcutBorderColor);
        g.drawRoundRect(0, 0, tipWidth, TIP_HEIGHT, TIP_ARC_WIDTH, TIP_ARC_WIDTH);
    }

    private void paintLogo(@NotNull Graphics2D g) {
        translate(g, 8, 0);
        // paintIcon returns the requested width (16), so the origin advances by exactly 16
        // whatever the icon file's native size.
        translate(g, paintIcon(g, ICON_LOGO, 16), 0);
    }

    private void paintSeparator(@NotNull Graphics2D g, int marginLeft) {
        translate(g, marginLeft, 0);

        g.setColor(separatorColor);
        g.setStroke(new BasicStroke(SEPARATOR_WIDTH));
        // Centers the line vertically: (26 - 16) / 2 = 5, so it runs from y 5 to y 21.
        int y = (TIP_HEIGHT - SEPARATOR_HEIGHT) / 2;
        g.drawLine(0, y, 0, TIP_HEIGHT - y);

        translate(g, SEPARATOR_WIDTH, 0);
    }

    /**
     * Advances by marginLeft, optionally paints the hover highlight, draws the item, then stores
     * its hit range from curX, which now sits at the item's painted end.
     */
    private void paintOpt(@NotNull Graphics2D g, int marginLeft, @NotNull Operation opt) {
        translate(g, marginLeft, 0);

        // Same formula as updateTipWidth, so the highlight and hit range match the sized box.
        int optWidth = getOptWidth(opt.getIcon(), opt.getLabel(), opt.getShortcut());
        // The highlight is drawn before the text so the label and shortcut appear on top of it.
        if (opt.isCanClick() && opt.equals(hoveredOperation)) {
            setHoverBackground(g, optWidth + HOVER_ARC_WIDTH * 2);
        }
        paintOpt(g, opt.getIcon(), opt.getLabel(), opt.getShortcut());
        if (opt.isCanClick()) {
            // The range is computed backwards from the painted end. For an item with a shortcut,
            // painting advances 4 more than getOptWidth counts, so x1 lands on the item's start.
            // For an icon-only item, x1 is 4 left of its start. x2 is always 4 past the end.
            opt.getHotArea().setX1(curX - optWidth - HOVER_PADDING_LEFT);
            opt.getHotArea().setY1(curY + HOVER_MARGIN_TOP);
            opt.getHotArea().setX2(curX + HOVER_PADDING_LEFT);
            opt.getHotArea().setY2(curY + TIP_HEIGHT - HOVER_MARGIN_TOP);
        }
    }

    /**
     * Called at the item's start; the rectangle spans from 4 left of it to optWidth + 8 right of
     * it, inset 2 pixels from top and bottom.
     */
    private void setHoverBackground(@NotNull Graphics2D g, int optWidth) {
        g.setColor(hoverBackgroundColor);
        g.fillRoundRect(-HOVER_PADDING_LEFT, HOVER_MARGIN_TOP, optWidth + HOVER_PADDING_LEFT, TIP_HEIGHT - 2 * HOVER_MARGIN_TOP,
            HOVER_ARC_WIDTH, HOVER_ARC_WIDTH);
    }

    /**
     * Widths are added only for parts that are present, with gaps only between present neighbours.
     * For example, an icon with no label or shortcut is 16, and a label plus a shortcut is
     * labelWidth + 4 + shortcutWidth + 4.
     */
    private int getOptWidth(@Nullable Icon icon, @Nullable String label, @Nullable String shortcut) {
        int optWidth = 0;
        if (null != icon) {
            optWidth += ICON_WIDTH;
        }
        if (StringUtils.isNotBlank(label)) {
            if (null != icon) {
                optWidth += GAP_ICON_LABEL;
            }
            // Both label and shortcut widths use LABEL_FONT. SHORTCUT_FONT has identical
            // attributes, so measurements match the drawn text.
            optWidth += GraphicsUtil.stringWidth(label, LABEL_FONT);
        }
        if (StringUtils.isNotBlank(shortcut)) {
            if (StringUtils.isNotBlank(label)) {
                optWidth += GAP_LABEL_SHORTCUT;
            }
            // Only one 4-pixel padding is counted here, while the drawn shortcut box is 8 wider
            // than its text.
            optWidth += GraphicsUtil.stringWidth(shortcut, LABEL_FONT) + SHORTCUT_PADDING_LEFT;
        }

        return optWidth;
    }

    /**
     * Mirrors getOptWidth's rules for which parts and gaps exist, but moves the graphics origin as
     * it draws, leaving it at the item's end.
     */
    private void paintOpt(@NotNull Graphics2D g, @Nullable Icon icon, @Nullable String label, @Nullable String shortcut) {
        if (null != icon) {
            int iconWidth = paintIcon(g, icon, ICON_WIDTH);
            translate(g, iconWidth, 0);
        }
        if (StringUtils.isNotBlank(label)) {
            if (null != icon) {
                translate(g, GAP_ICON_LABEL, 0);
            }
            g.setFont(LABEL_FONT);
            g.setColor(labelColor);
            // Baseline 17 within the 26-pixel box places 12-point text roughly centered.
            g.drawString(label, 0, LABEL_Y);
            int labelWidth = GraphicsUtil.stringWidth(label, LABEL_FONT);
            translate(g, labelWidth, 0);
        }
        if (StringUtils.isNotBlank(shortcut)) {
            if (StringUtils.isNotBlank(label)) {
                translate(g, GAP_LABEL_SHORTCUT, 0);
            }
            // Steps in by the padding to draw the text, then steps back so the border rectangle
            // starts 4 left of the text.
            translate(g, SHORTCUT_PADDING_LEFT, 0);
            g.setFont(SHORTCUT_FONT);
            g.setColor(shortcutColor);
            g.drawString(shortcut, 0, LABEL_Y);

            translate(g, -SHORTCUT_PADDING_LEFT, 0);
            g.setColor(shortcutBorderColor);
            g.setStroke(new BasicStroke(SHORTCUT_BORDER_WIDTH));
            // The box is 4 pixels wider than the text on each side. For example, 30-pixel text
            // gives a 38-pixel border from y 4 to y 22.
            int shortcutBgWidth = GraphicsUtil.stringWidth(shortcut, LABEL_FONT) + 2 * SHORTCUT_PADDING_LEFT;
            g.drawRoundRect(0, SHORTCUT_MARGIN_TOP, shortcutBgWidth, TIP_HEIGHT - SHORTCUT_MARGIN_TOP * 2,
                SHORTCUT_BORDER_REDIUS, SHORTCUT_BORDER_REDIUS);
            translate(g, shortcutBgWidth, 0);
        }
    }

    /**
     * Renders the icon into an off-screen image the size of its natural dimensions, scaled so its
     * drawn width equals the given width, and draws it 5 pixels down to center a 16-pixel icon.
     */
    private int paintIcon(@NotNull Graphics2D g, Icon icon, int width) {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration();

        BufferedImage image = gc.createCompatibleImage(
            icon.getIconWidth(),
            icon.getIconHeight(),
            Transparency.TRANSLUCENT);

        Graphics2D imageGraphics = image.createGraphics();

        // For example, a 32-pixel-wide icon asked to fit 16 gets scale 0.5. The image stays 32
        // wide, but only its left 16 pixels hold the icon.
        double scale = (double) width / image.getWidth();
        imageGraphics.scale(scale, scale);
        icon.paintIcon(null, imageGraphics, 0, 0);

        imageGraphics.dispose();

        g.drawImage(image, 0, (TIP_HEIGHT - ICON_WIDTH) / 2, null);
        return width;
    }

    /**
     * Every origin move must go through here so curX and curY stay in step with the graphics
     * transform that the hit ranges depend on.
     */
    private void translate(@NotNull Graphics2D g, double deltaX, double deltaY) {
        g.translate(deltaX, deltaY);
        curX += deltaX;
        curY += deltaY;
    }

    /**
     * Only x is tested, against ranges checked in painting order, with the first match winning. A
     * click outside all ranges does nothing. Any exception is logged and swallowed so a failing
     * action cannot break the editor's event handling.
     */
    @Override
    public void mouseClicked(@NotNull MouseEvent e, @NotNull Point translated) {
        try {
            Project project = editor.getProject();
            // Every action below needs a project, so clicks in a project-less editor are ignored.
            if (project == null) {
                return;
            }
            double targetX = translated.getX();
            if (targetX >= OPT_ACCEPT.getHotArea().getX1() && targetX <= OPT_ACCEPT.getHotArea().getX2()) {
                // The menu-accept flag is true only while the completion is applied and the inlays
                // are disposed, then reset.
                EditorApplyManager.getInstance().setUseMenuAcceptButton(true);
                CodePromptEditorManager.getInstance().applyCompletion(project, editor);
                CodePromptEditorManager.getInstance().disposeInlays(editor, false);
                EditorApplyManager.getInstance().setUseMenuAcceptButton(false);
            } else if (targetX >= OPT_ACCEPT_BY_WORD.getHotArea().getX1() && targetX <= OPT_ACCEPT_BY_WORD.getHotArea().getX2()) {
                ActionManager actionManager = ActionManager.getInstance();
                // Runs the same IDE action as the shortcut shown next to the item, with the click
                // event as input.
                actionManager.tryToExecute(actionManager.getAction("EditorNextWord"), e, null, null, true);
            } else if (targetX >= OPT_ESC.getHotArea().getX1() && targetX <= OPT_ESC.getHotArea().getX2()) {
                ActionManager actionManager = ActionManager.getInstance();
                // Runs the same action whose shortcut is shown on the cancel item.
                actionManager.tryToExecute(actionManager.getAction("codespirit.endRequest"), e, null, null, true);
            } else if (targetX >= OPT_PREV.getHotArea().getX1() && targetX <= OPT_PREV.getHotArea().getX2()) {
                // Previous, next and regenerate are delegated to the panel manager for this
                // editor.
                PromptPanelManager.getInstance().showPrevInlaySet(this.editor);
            } else if (targetX >= OPT_NEXT.getHotArea().getX1() && targetX <= OPT_NEXT.getHotArea().getX2()) {
                PromptPanelManager.getInstance().showNextInlaySet(this.editor);
            } else if (targetX >= OPT_REGENERATE.getHotArea().getX1() && targetX <= OPT_REGENERATE.getHotArea().getX2()) {
                PromptPanelManager.getInstance().regenerateCode(this.editor);
            } else if (targetX >= OPT_MORE.getHotArea().getX1() && targetX <= OPT_MORE.getHotArea().getX2()) {
                // The popup has a single item and opens at the click position within the clicked
                // component.
                JPopupMenu popupMenu = new JPopupMenu();
                JMenuItem item = new JMenuItem(OPT_MORE_MENU_ALWAYS_HIDE, RIGHT_ICON_SVG);
                // Choosing the item stores the switch's enable value under the toolbar setting key
                // in application-wide properties.
                item.addActionListener(
                        itemEvent ->
                                PropertiesComponent.getInstance().setValue(
                                        "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch",
                                        CommonSwitchEnum.enable.value));
                popupMenu.add(item);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        } catch (Exception exception) {
            log.error("click tips failed: ", exception);
        }
    }

    @Override
    public void mouseExited() {
        // Clears the shared hover state and repaints so no highlight remains after the pointer
        // leaves.
        hoveredOperation = null;
        resetCursor();
        inlay.update();
    }

    /**
     * Recomputes the hovered item from x alone on every move and repaints. The hand cursor is set
     * on any move over the inlay, even between items.
     */
    @Override
    public void mouseMoved(@NotNull MouseEvent e, @NotNull Point translated) {
        hoveredOperation = null;
        double targetX = translated.getX();
        setHandCursor();
        if (targetX >= OPT_ACCEPT.getHotArea().getX1() && targetX <= OPT_ACCEPT.getHotArea().getX2()) {
            hoveredOperation = OPT_ACCEPT;
        } else if (targetX >= OPT_ACCEPT_BY_WORD.getHotArea().getX1() && targetX <= OPT_ACCEPT_BY_WORD.getHotArea().getX2()) {
            hoveredOperation = OPT_ACCEPT_BY_WORD;
        } else if (targetX >= OPT_ESC.getHotArea().getX1() && targetX <= OPT_ESC.getHotArea().getX2()) {
            hoveredOperation = OPT_ESC;
        } else if (targetX >= OPT_PREV.getHotArea().getX1() && targetX <= OPT_PREV.getHotArea().getX2()) {
            hoveredOperation = OPT_PREV;
        } else if (targetX >= OPT_NEXT.getHotArea().getX1() && targetX <= OPT_NEXT.getHotArea().getX2()) {
            hoveredOperation = OPT_NEXT;
        } else if (targetX >= OPT_REGENERATE.getHotArea().getX1() && targetX <= OPT_REGENERATE.getHotArea().getX2()) {
            hoveredOperation = OPT_REGENERATE;
        } else if (targetX >= OPT_MORE.getHotArea().getX1() && targetX <= OPT_MORE.getHotArea().getX2()) {
            hoveredOperation = OPT_MORE;
        }
        // Repaint is needed because the highlight is drawn only inside paintOpt.
        inlay.update();
    }

    private void setHandCursor() {
        editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void resetCursor() {
        editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    @NotNull
    @Override
    public List<String> getContentLines() {
        return null;

    }

    /**
     * Returns whatever setInlay stored, which is null before setInlay runs.
     */
    @NotNull
    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return inlay;
    }

    @NotNull
    @Override
    public PromptCompletionType getType() {
        // This renderer always reports the block completion type.
        return PromptCompletionType.BLOCK;
    }

    /**
     * Must be called once the inlay exists, before mouse events arrive, because the handlers call
     * update on it.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }
}
