/*
 * Gives one static entry point that asks the IDE event queue's popup manager to close its open
 * popups.
 */
package com.huawei.codeelf.common.util;

import com.intellij.ide.IdeEventQueue;

public class IdePopupUtil {
    private IdePopupUtil() {
    }

    public static void closeAllPopups() {
        IdeEventQueue.getInstance().getPopupManager().closeAllPopups(false);
    }
}
