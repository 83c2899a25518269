// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.IconLoader: loads icons from resources.
package com.intellij.openapi.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** An icon found by path next to a class; SVG resources (which Swing cannot draw) become 16x16 placeholders. */
public final class IconLoader {
    private IconLoader() {
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url != null && !path.endsWith(".svg")) {
            return new ImageIcon(url);
        }
        return new PathIcon(path);
    }

    /** A placeholder that knows its resource path. */
    private static final class PathIcon implements Icon {
        private final String path;

        PathIcon(String path) {
            this.path = path;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.GRAY);
            g.drawRect(x + 2, y + 2, 11, 11);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
