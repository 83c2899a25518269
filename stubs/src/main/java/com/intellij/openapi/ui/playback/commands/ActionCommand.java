// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.playback.commands.ActionCommand: the input event of a scripted action.
package com.intellij.openapi.ui.playback.commands;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.JPanel;

public final class ActionCommand {
    private ActionCommand() {
    }

    public static InputEvent getInputEvent(String actionName) {
        return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED,
            KeyEvent.CHAR_UNDEFINED);
    }
}
