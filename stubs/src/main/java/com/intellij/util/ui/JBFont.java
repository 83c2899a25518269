// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBFont: a UI font.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    public JBFont(Font font) {
        super(font);
    }
}
