// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.util.EditorUtil: editor helpers.
package com.intellij.openapi.editor.ex.util;

import com.huawei.stubs.ide.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.Disposer;

public final class EditorUtil {
    private EditorUtil() {
    }

    /** Disposes the disposable when the editor is released. */
    public static void disposeWithEditor(Editor editor, Disposable disposable) {
        // Other editors get a fresh parent that nothing here disposes, so the disposable outlives
        // them, unlike the platform.
        Disposer.register(editor instanceof EditorImpl ? ((EditorImpl) editor).getReleaseDisposable()
            : Disposer.newDisposable("editor " + editor), disposable);
    }

    public static int getLastVisualLineColumnNumber(Editor editor, int line) {
        Document document = editor.getDocument();
        if (line >= document.getLineCount()) {
            return 0;
        }
        // Counts document characters, ignoring folding, soft wraps and tabs.
        return document.getLineEndOffset(line) - document.getLineStartOffset(line);
    }

    public static int getVisualLineEndOffset(Editor editor, int line) {
        return editor.getDocument().getLineEndOffset(line);
    }

    public static boolean isRealFileEditor(Editor editor) {
        return editor instanceof EditorEx && com.intellij.openapi.fileEditor.FileDocumentManager.getInstance()
            .getFile(editor.getDocument()) != null;
    }
}
