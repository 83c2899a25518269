// Stand-in for the IntelliJ Platform's com.intellij.ui.ColoredTreeCellRenderer: a tree cell drawn as styled text fragments.
package com.intellij.ui;

import javax.swing.JLabel;

public class ColoredTreeCellRenderer extends JLabel {
    public void append(String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public void append(String fragment, SimpleTextAttributes attributes) {
        setText((getText() == null ? "" : getText()) + fragment);
        if (attributes.getFgColor() != null) {
            setForeground(attributes.getFgColor());
        }
    }

    public void clear() {
        setText("");
    }
}
