/*
 * Renders a next-edit tip as an editor inlay, with its text and layout chosen by the tab state.
 * The width is the longest display line, plus 8 pixels in every state but JUMP_TIPS. Painting
 * first refreshes x coordinates for NAVIGATE_NEXT and SUGGESTED_CODE using helpers inherited from
 * NextEditRender. It then draws jump tips as a bottom component and all other states through the
 * parent's paint with label and diff-cover flags.
 */
package com.huawei.snap.nes.render;

import com.huawei.codeelf.common.i18n.I18nBundle;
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

public class TipRender extends NextEditRender {
    private final NextEditData nextEditData;

    private final TabState currentState;

    private final boolean isNeedCover;

    public TipRender(Editor editor, NextEditData nextEditData, TabState currentState, boolean isNeedCover) {
        super(editor);
        this.nextEditData = nextEditData;
        this.currentState = currentState;
        this.isNeedCover = isNeedCover;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        int longestTextWidth = getLongestTextWidth(getDisplayText());
        // For example, a 120-pixel text gives a width of 120 for JUMP_TIPS and 128 for every other
        // state.
        return currentState == TabState.JUMP_TIPS ? longestTextWidth : longestTextWidth + 8;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        Graphics2D g2d = (Graphics2D) g.create();
        // Positions are refreshed only for these two states. With isNeedCover the diff coordinates
        // are updated before the tip x, and otherwise only the current x is updated.
        if (currentState == TabState.NAVIGATE_NEXT || currentState == TabState.SUGGESTED_CODE) {
            if (isNeedCover) {
                updateDiffCoordinate(nextEditData);
                updateTipCurX(nextEditData);
            } else {
                updateCurX(nextEditData);
            }
        }
        if (currentState == TabState.JUMP_TIPS) {
            FontMetrics metrics = editor.getContentComponent()
                    .getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
            // The shortcut is measured with the editor's plain font, so the space reserved for it
            // follows the editor's font; the extra 8 pixels pad it.
            paintBottomComponent(g2d, targetRegion, getDisplayText(), metrics.stringWidth(getShortCut()) + 8, false);
        } else {
            paint(g2d, targetRegion, getDisplayText(), false, isLabelTip(), isDiffCover());
        }
    }

    /**
     * JUMP_TIPS, SHOW_DIFF and NAVIGATE_NEXT show fixed localized labels; any other state,
     * SUGGESTED_CODE included, shows the suggested code itself.
     */
    private String getDisplayText() {
        if (currentState == TabState.JUMP_TIPS) {
            return I18nBundle.message("next.edit.suggestion.jump");
        }
        if (currentState == TabState.SHOW_DIFF) {
            return I18nBundle.message("next.edit.suggestion.preview");
        }
        if (currentState == TabState.NAVIGATE_NEXT) {
            return I18nBundle.message("next.edit.suggestion.replace");
        }
        return nextEditData.getSuggestCode();
    }

    /**
     * The diff is covered only when the code itself is drawn and the renderer was built with
     * isNeedCover set.
     */
    private boolean isDiffCover() {
        return currentState == TabState.SUGGESTED_CODE && isNeedCover;
    }

    private boolean isLabelTip() {
        return currentState != TabState.SUGGESTED_CODE;
    }
}
