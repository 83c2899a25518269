package com.huawei.snap.chat.util;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编辑器操作工具类
 */
public final class EditorUtils {
    private static final Logger log = LoggerFactory.getLogger(EditorUtils.class);

    private EditorUtils() {
    }

    /**
     * Inserts code from the chat at the caret of the selected editor (replacing the selection, if any)
     * and reformats the inserted lines.
     *
     * @param project project
     * @param text code to insert
     * @param utFilePath target path of a generated test, used for logging only
     * @param menuTaskType chat task that produced the code
     * @param requestId request id of the answer
     */
    public static void insertAndFormatText(@NotNull Project project, @NotNull String text, @Nullable String utFilePath,
        @Nullable String menuTaskType, @Nullable String requestId) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            log.info("No editor to insert code of request {} ({}, {})", requestId, menuTaskType, utFilePath);
            return;
        }
        Document document = editor.getDocument();
        WriteCommandAction.runWriteCommandAction(project, () -> {
            SelectionModel selectionModel = editor.getSelectionModel();
            int start;
            if (selectionModel.hasSelection()) {
                start = selectionModel.getSelectionStart();
                document.replaceString(start, selectionModel.getSelectionEnd(), text);
                selectionModel.removeSelection();
            } else {
                start = editor.getCaretModel().getOffset();
                document.insertString(start, text);
            }
            int end = start + text.length();
            editor.getCaretModel().moveToOffset(end);
            PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
            psiDocumentManager.commitDocument(document);
            PsiFile psiFile = psiDocumentManager.getPsiFile(document);
            if (psiFile != null) {
                CodeStyleManager.getInstance(project).reformatText(psiFile, start, end);
            }
        });
    }
}
