// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.WriteCommandAction: runs a change of documents as a write command.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

public final class WriteCommandAction {
    private WriteCommandAction() {
    }

    public static void runWriteCommandAction(Project project, Runnable runnable) {
        ApplicationManager.getApplication().runWriteAction(runnable);
    }

    public static <T> T runWriteCommandAction(Project project, Computable<T> computable) {
        return ApplicationManager.getApplication().runWriteAction(computable);
    }
}
