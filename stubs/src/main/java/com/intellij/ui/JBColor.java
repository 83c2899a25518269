// Stand-in for the IntelliJ Platform's com.intellij.ui.JBColor: a colour with a light and a dark value (the light one here).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final Color BLACK = new JBColor(Color.BLACK, Color.WHITE);
    public static final Color BLUE = new JBColor(Color.BLUE, new Color(0x589DF6));
    public static final Color GRAY = new JBColor(Color.GRAY, new Color(0x808080));
    public static final Color GREEN = new JBColor(Color.GREEN, new Color(0x62B543));
    public static final Color RED = new JBColor(Color.RED, new Color(0xC75450));

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), regular.getAlpha() != 255);
    }

    public JBColor(int rgb, int darkRgb) {
        super(rgb);
    }

    public static Color border() {
        return new JBColor(new Color(0xD1D1D1), new Color(0x323232));
    }
}
