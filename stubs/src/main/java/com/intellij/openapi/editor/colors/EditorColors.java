// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColors: the editor's colour keys.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColors {
    ColorKey GUTTER_BACKGROUND = ColorKey.createColorKey("GUTTER_BACKGROUND", new Color(0xF0F0F0));
    ColorKey LINE_NUMBERS_COLOR = ColorKey.createColorKey("LINE_NUMBERS_COLOR", new Color(0x999999));
    ColorKey READONLY_FRAGMENT_BACKGROUND_COLOR = ColorKey.createColorKey("READONLY_FRAGMENT_BACKGROUND_COLOR", new Color(0xF7F7F7));
}
