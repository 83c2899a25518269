/*
 * Decides whether an editor is the selected text editor of its project, letting callers act only
 * in the editor the user is working in.
 */
package com.huawei.snap.code.editor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器工具
 */
public final class PromptEditorUtil {
    private PromptEditorUtil() {
    }

    /**
     * 是否为其项目中当前选中的文本编辑器
     *
     * @param editor 编辑器
     * @return 是否选中
     */
    public static boolean isFocusedEditor(@NotNull Editor editor) {
        Project project = editor.getProject();
        // A missing or disposed project counts as not focused, so the FileEditorManager of a
        // disposed project is never queried.
        if (project == null || project.isDisposed()) {
            return false;
        }
        // The comparison is by identity, so another editor open on the same document is not
        // counted as selected.
        return editor == FileEditorManager.getInstance(project).getSelectedTextEditor();
    }
}
