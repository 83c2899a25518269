/*
 * A JButton that uses the IDE's small font and reports empty insets from both getInsets overloads,
 * so no padding surrounds the label.
 */
package com.huawei.snap.code.editor;

import com.intellij.util.ui.JBUI;

import java.awt.Insets;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

public class LittleButton extends JButton {

    private static final long serialVersionUID = -6522628666738080324L;

    public LittleButton(@NotNull String label) {
        super(label);
        this.setFont(JBUI.Fonts.smallFont());
    }

    @Override
    public Insets getInsets(Insets insets) {
        // Ignores the passed-in Insets object and returns the same empty insets as the no-argument
        // overload.
        return this.getInsets();
    }

    @Override
    public Insets getInsets() {
        return JBUI.emptyInsets();
    }
}
