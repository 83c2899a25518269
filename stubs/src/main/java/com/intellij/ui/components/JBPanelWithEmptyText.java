// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBPanelWithEmptyText: a panel that shows a text while it is empty.
package com.intellij.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import javax.swing.JPanel;

import com.intellij.util.ui.StatusText;

public class JBPanelWithEmptyText extends JPanel {
    private final StatusText emptyText = new StatusText();

    public JBPanelWithEmptyText() {
        super(new BorderLayout());
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getComponentCount() == 0 && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), 10, getHeight() / 2);
        }
    }
}
