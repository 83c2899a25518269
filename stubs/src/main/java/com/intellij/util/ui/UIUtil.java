// Stand-in for the IntelliJ Platform's com.intellij.util.ui.UIUtil: UI helpers.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public final class UIUtil {
    private UIUtil() {
    }

    public static void invokeLaterIfNeeded(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Always false; the platform checks the current theme.
     */
    public static boolean isUnderDarcula() {
        return false;
    }
}
