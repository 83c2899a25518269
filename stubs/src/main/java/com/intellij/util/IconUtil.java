// Stand-in for the IntelliJ Platform's com.intellij.util.IconUtil: icon helpers.
package com.intellij.util;

import java.awt.Image;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconUtil {
    private IconUtil() {
    }

    public static Icon createImageIcon(Image image) {
        return new ImageIcon(image);
    }
}
