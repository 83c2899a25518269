// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.CommandProcessor: runs document changes as undoable commands (no undo here).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class CommandProcessor {
    private static final CommandProcessor INSTANCE = new CommandProcessor();

    public static CommandProcessor getInstance() {
        return INSTANCE;
    }

    public void runUndoTransparentAction(Runnable action) {
        action.run();
    }

    public void executeCommand(com.intellij.openapi.project.Project project, Runnable command, String name, Object groupId) {
        command.run();
    }
}
