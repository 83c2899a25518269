// Stand-in for the IntelliJ Platform's com.intellij.util.ui.GraphicsUtil: text measurement.
package com.intellij.util.ui;

import java.awt.Font;

public final class GraphicsUtil {
    private GraphicsUtil() {
    }

    public static int stringWidth(String text, Font font) {
        java.awt.font.FontRenderContext context = new java.awt.font.FontRenderContext(null, true, true);
        return (int) Math.ceil(font.getStringBounds(text, context).getWidth());
    }
}
