/*
 * Renders the inlay showing the apply shortcut. Its width is the shortcut text's width plus 8 px.
 * In the NAVIGATE_NEXT state, paint first recomputes curX: tip placement is used when isNeedCover
 * is set, otherwise the line-end offset of the edit. It then draws at the bottom centre of the
 * visible area for JUMP_TIPS, or as a shortcut box in place for any other state. Other states
 * leave curX as it was.
 */
package com.huawei.snap.nes.render;

import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public class ShortcutRender extends NextEditRender {

    private final NextEditData nextEditData;
    private final TabState tabState;
    private final boolean isNeedCover;

    public ShortcutRender(Editor editor, NextEditData nextEditData, TabState tabState, boolean isNeedCover) {
        super(editor);
        this.nextEditData = nextEditData;
        this.tabState = tabState;
        this.isNeedCover = isNeedCover;
    }

    /**
     * 计算快捷键提示的宽度
     *
     * @param inlay 嵌入内容
     * @return 快捷键提示的宽度
     */
    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        FontMetrics fontMetrics = editor.getContentComponent().getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
        // The 8 px padding matches the +8 the base class adds to shortcut widths when placing
        // tips.
        return fontMetrics.stringWidth(getShortCut()) + 8;
    }

    /**
     * 渲染逻辑
     *
     * @param inlay          嵌入内容
     * @param g              背景
     * @param targetRegion   目标渲染区域
     * @param textAttributes 文本属性
     */
    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        // The copy is disposed inside whichever helper draws it.
        Graphics2D g2d = (Graphics2D) g.create();

        // The offset is only refreshed when navigating to the next edit; in other states the last
        // curX stays in use.
        if (tabState == TabState.NAVIGATE_NEXT) {
            if (isNeedCover) {
                updateTipCurX(nextEditData);
            } else {
                updateCurX(nextEditData);
            }
        }

        String code = getShortCut();
        // The jump tip goes to the bottom-centre area with no left margin and shortcut styling,
        // and it stores curX and curY as it draws.
        if (tabState == TabState.JUMP_TIPS) {
            this.paintBottomComponent(g2d, targetRegion, code, 0, true);
        } else {
            this.paint(g2d, targetRegion, code, true, false, false);
        }
    }

    /**
     * 获取nextEdit数据
     *
     * @return nextEdit数据
     */
    public NextEditData getNextEditData() {
        return nextEditData;
    }

}
