// Stand-in for the IntelliJ Platform's com.intellij.ui.AnimatedIcon: an animated icon (a still frame here).
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class AnimatedIcon implements Icon {
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(Color.GRAY);
        g.drawOval(x + 2, y + 2, 11, 11);
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }

    /** The default busy icon. */
    public static class Default extends AnimatedIcon {
    }
}
