/*
 * Expands tabs in a string to spaces, using the tab width that the project's code style sets for
 * the file type of the currently selected editor.
 */
package com.huawei.codeelf.common.util;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class EditorUtils {
    /**
     * Text without a tab is returned before any editor or settings lookup; with a tab size of 4,
     * the text a, tab, b becomes a, four spaces, b.
     */
    public static String replaceTabWithSpaces(@NotNull Project project, String ori) {
        if (!ori.contains("\t")) {
            return ori;
        }
        CodeStyleSettings settings = CodeStyle.getSettings(project);
        VirtualFile currentFile = Objects.requireNonNull(FileEditorManager.getInstance(project).getSelectedEditor()).getFile();
        int tabSize = settings.getTabSize(currentFile.getFileType());
        return ori.replaceAll("\t", " ".repeat(tabSize));
    }
}
