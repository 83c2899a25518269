// Stand-in for the IntelliJ Platform's com.intellij.icons.AllIcons: the platform icons (16x16 placeholders).
package com.intellij.icons;

import javax.swing.Icon;

import com.intellij.openapi.util.IconLoader;

public final class AllIcons {
    private AllIcons() {
    }

    /** Action icons. */
    public static final class Actions {
        public static final Icon Refresh = IconLoader.getIcon("/actions/refresh.svg", AllIcons.class);
    }

    /** General icons. */
    public static final class General {
        public static final Icon ContextHelp = IconLoader.getIcon("/general/contextHelp.svg", AllIcons.class);
    }
}
