// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.TextAttributes: colours of a text range.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Holds only a foreground and a background colour, each null until set or passed in.
 */
public class TextAttributes {
    private Color foregroundColor;
    private Color backgroundColor;

    public TextAttributes() {
    }

    public TextAttributes(Color foregroundColor, Color backgroundColor) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color color) {
        this.foregroundColor = color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }
}
