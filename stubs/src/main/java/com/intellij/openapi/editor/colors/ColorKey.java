// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.ColorKey: the key of a scheme colour.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

/**
 * Pairs a scheme colour's name with its default colour.
 */
public final class ColorKey {
    private final String name;
    private final Color defaultColor;

    private ColorKey(String name, Color defaultColor) {
        this.name = name;
        this.defaultColor = defaultColor;
    }

    public static ColorKey createColorKey(String name, Color defaultColor) {
        return new ColorKey(name, defaultColor);
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    @Override
    public String toString() {
        return name;
    }
}
