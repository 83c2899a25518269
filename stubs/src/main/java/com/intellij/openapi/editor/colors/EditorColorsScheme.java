// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsScheme: the editor's colours and fonts (a light scheme).
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

import com.intellij.openapi.editor.markup.TextAttributes;

public class EditorColorsScheme {
    public Color getColor(ColorKey key) {
        return key == null ? null : key.getDefaultColor();
    }

    public TextAttributes getAttributes(TextAttributesKey key) {
        // Ignores the key: every key gets black text with no background, unlike a real scheme.
        return new TextAttributes(Color.BLACK, null);
    }

    public Color getDefaultBackground() {
        return Color.WHITE;
    }

    public Color getDefaultForeground() {
        return Color.BLACK;
    }

    public int getEditorFontSize() {
        return 13;
    }

    public Font getFont(EditorFontType type) {
        int style = type == EditorFontType.BOLD ? Font.BOLD : type == EditorFontType.ITALIC ? Font.ITALIC
            : type == EditorFontType.BOLD_ITALIC ? Font.BOLD | Font.ITALIC : Font.PLAIN;
        return new Font(Font.MONOSPACED, style, getEditorFontSize());
    }
}
