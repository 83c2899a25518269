// Stand-in for the IntelliJ Platform's com.intellij.ui.ColorUtil: colour helpers.
package com.intellij.ui;

import java.awt.Color;

public final class ColorUtil {
    private ColorUtil() {
    }

    public static boolean isDark(Color color) {
        return (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) < 128;
    }

    public static String toHex(Color color) {
        return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
