// Stand-in for the IntelliJ Platform's com.intellij.ui.TitledSeparator: a separator with a title.
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitledSeparator extends JPanel {
    public TitledSeparator(String text) {
        super(new BorderLayout());
        add(new JLabel(text), BorderLayout.WEST);
        add(new javax.swing.JSeparator(), BorderLayout.CENTER);
    }
}
