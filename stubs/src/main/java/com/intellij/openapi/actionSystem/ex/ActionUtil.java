// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.ActionUtil: runs an action in a data context.
package com.intellij.openapi.actionSystem.ex;

import java.awt.event.InputEvent;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;

public final class ActionUtil {
    private ActionUtil() {
    }

    public static void invokeAction(AnAction action, DataContext dataContext, String place, InputEvent inputEvent,
        Runnable onDone) {
        ActionManager.performAction(action, dataContext, place, inputEvent);
        // Runs onDone even for a disabled action, which the platform skips.
        if (onDone != null) {
            onDone.run();
        }
    }
}
