/*
 * Loads the plugin's two SVG logo icons once, at class initialisation, resolving the paths against
 * this class's resources with IconLoader.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class IconUtils {
    public static final Icon LOGO = getIcon("/icons/logo.svg");
    public static final Icon LOGO_12PX = getIcon("/icons/logo_12px.svg");

    private IconUtils() {
    }

    private static Icon getIcon(String path) {
        return IconLoader.getIcon(path, IconUtils.class);
    }
}
