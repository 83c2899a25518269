// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBUI: UI sizes, borders and fonts.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import javax.swing.UIManager;

import com.intellij.ui.border.CustomLineBorder;

public final class JBUI {
    private JBUI() {
    }

    public static Insets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }

    /**
     * Sizes are not scaled here; the platform scales insets and borders by the UI scale factor.
     */
    public static JBInsets insets(int all) {
        return new JBInsets(all, all, all, all);
    }

    /** Borders. */
    public static final class Borders {
        private Borders() {
        }

        public static CustomLineBorder customLine(Color color, int top, int left, int bottom, int right) {
            return new CustomLineBorder(color, top, left, bottom, right);
        }

        public static JBEmptyBorder emptyLeft(int offset) {
            return new JBEmptyBorder(0, offset, 0, 0);
        }
    }

    /** Fonts. */
    public static final class Fonts {
        private Fonts() {
        }

        public static JBFont smallFont() {
            Font base = UIManager.getFont("Label.font");
            if (base == null) {
                base = new Font(Font.DIALOG, Font.PLAIN, 12);
            }
            return new JBFont(base.deriveFont(base.getSize2D() - 1f));
        }
    }
}
