// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.impl.ui.EditKeymapsDialog: the dialog that edits an action's shortcut (a message with the action's shortcut, answered through the host).
package com.intellij.openapi.keymap.impl.ui;

import com.intellij.openapi.diagnostic.Logger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;

public class EditKeymapsDialog {
    private final String actionId;

    public EditKeymapsDialog(Project project, String actionIdToSelect) {
        this.actionId = actionIdToSelect;
    }

    public void show() {
        String text = actionId + ": " + ActionManager.getInstance().getKeyboardShortcut(actionId);
        java.util.logging.Logger.getLogger("Keymap").info(text);
        new com.huawei.stubs.ide.Dialogs("Keymap", text, "OK").await();
    }
}
