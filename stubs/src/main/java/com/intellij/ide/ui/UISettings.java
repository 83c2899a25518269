// Stand-in for the IntelliJ Platform's com.intellij.ide.ui.UISettings: the IDE's UI settings.
package com.intellij.ide.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class UISettings {
    public static void setupAntialiasing(Graphics g) {
        if (g instanceof Graphics2D) {
            ((Graphics2D) g).setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }
}
