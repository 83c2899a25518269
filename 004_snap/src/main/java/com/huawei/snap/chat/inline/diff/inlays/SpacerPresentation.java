package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.util.function.IntSupplier;

/**
 * Empty space of a width computed at each layout, between the parts of an inline diff control.
 */
public class SpacerPresentation implements InlayPresentation {
    private final IntSupplier width;

    private final int height;

    public SpacerPresentation(IntSupplier width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width.getAsInt();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void paint(Graphics2D g, TextAttributes attributes) {
        // nothing to draw: a spacer only takes room
    }
}
