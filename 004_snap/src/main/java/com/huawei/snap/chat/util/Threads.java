/*
 * Thin static wrappers that run a Computable or Runnable through the IntelliJ application under a
 * read or write action, as a project write command, or as an undo-transparent action.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import org.jetbrains.annotations.NotNull;

public class Threads {

    /**
     * Returns the Computable's value, computed while the read action is held.
     */
    public static <T> T readAction(@NotNull Computable<T> act) {
        return ApplicationManager.getApplication().runReadAction(act);
    }

    /**
     * will block current thread, don't lock anything here
     */
    public static <T> T writeAction(@NotNull Computable<T> act) {
        return ApplicationManager.getApplication().runWriteAction(act);
    }

    /**
     * The type parameter is not used; only the Runnable overload's argument matters.
     */
    public static <T> void readAction(@NotNull Runnable act) {
        ApplicationManager.getApplication().runReadAction(act);
    }

    /**
     * will block current thread, don't lock anything here
     */
    public static <T> void writeAction(@NotNull Runnable act) {
        ApplicationManager.getApplication().runWriteAction(act);
    }

    /**
     * will block current thread, don't lock anything here
     */
    public static void writeCommand(Project project, Runnable act) {
        WriteCommandAction.runWriteCommandAction(project, act);
    }

    /**
     * Changes made here do not get their own entry in the undo history.
     */
    public static void undoTransparentAction(@NotNull Runnable act) {
        CommandProcessor.getInstance().runUndoTransparentAction(act);
    }
}
