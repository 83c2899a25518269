package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import javax.annotation.Nullable;

public class SelectUtil {

    /**
     * obtain the information of selected text.
     *
     * @param editor Editor
     * @return TextDetail
     */
    @Nullable
    public static TextDetail getSelectedTextDetail(Editor editor) {
        // Editors that are not real file editors get null before the selection is read.
        if (!EditorUtil.isRealFileEditor(editor)) {
            return null;
        }
        // Get select model and selected text
        SelectionModel model = editor.getSelectionModel();
        String selectedText = model.getSelectedText();
        // Get the selection start and end position
        VisualPosition startVisualPosition = model.getSelectionStartPosition();
        VisualPosition endVisualPosition = model.getSelectionEndPosition();
        // A selection that is blank or whitespace-only, or that lacks a visual start or end, gives
        // null.
        if (!StringUtil.isEmptyOrSpaces(selectedText) && startVisualPosition != null && endVisualPosition != null) {
            Document document = editor.getDocument();
            VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
            // A document with no backing file cannot carry a file position, so there is no detail
            // to return.
            if (virtualFile == null) {
                return null;
            }
            // Get select start and end offset
            int selectionStart = model.getSelectionStart();
            int selectionEnd = model.getSelectionEnd();
            // min and max keep startLine no greater than endLine, whatever order the selection
            // offsets come in.
            int startLine = document.getLineNumber(Math.min(selectionStart, selectionEnd));
            int endLine = document.getLineNumber(Math.max(selectionStart, selectionEnd));
            // Get whole line of text
            String completeText = document.getText(
                new TextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine)));
            // Lines are zero-based document lines, columns are visual columns, and the offsets are
            // raw character offsets. These need not match when tabs or folding are present.
            TextPosition position = new TextPosition(virtualFile, startLine, startVisualPosition.getColumn(), endLine,
                endVisualPosition.getColumn(), selectionStart, selectionEnd);
            String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
            return new TextDetail(selectedText, completeText, position, language);
        }
        return null;
    }

    /**
     * check whether the editor has non-blank selected text.
     *
     * @param editor Editor
     * @return whether the editor has text selected
     */
    public static boolean hasSelectedText(Editor editor) {
        if (!EditorUtil.isRealFileEditor(editor)) {
            return false;
        }
        // Get select model and selected text
        SelectionModel model = editor.getSelectionModel();
        // This uses the same editor and blank-text filters as getSelectedTextDetail, but it needs
        // no backing file or visual positions.
        String selectedText = model.getSelectedText();
        return !StringUtil.isEmptyOrSpaces(selectedText);
    }
}
