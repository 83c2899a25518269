// Stand-in for the IntelliJ Platform's com.intellij.ide.IdePopupManager: the open popups.
package com.intellij.ide;

import javax.swing.JWindow;

public class IdePopupManager {
    public void closeAllPopups(boolean forceRestoreFocus) {
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            if (window instanceof JWindow && window.isVisible()) {
                window.setVisible(false);
            }
        }
    }
}
