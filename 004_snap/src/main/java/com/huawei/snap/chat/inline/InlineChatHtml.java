package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.inline.diff.inlays.ChunkButtonPresentation;
import com.huawei.snap.chat.inline.diff.inlays.DiffPresentationFactory;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.huawei.snap.chat.util.Threads;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.JBColor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The part of an editor the inline chat works on (whole lines, followed through every edit) and the
 * diff decorations drawn over it.
 */
public final class InlineChatHtml {
    /**
     * Longest selection the inline chat takes, in characters; the plug-in config can change it.
     */
    public static int MAX_SELECTION_LENGTH = 20000;

    /**
     * Layer of the diff line highlighters (the one InlineChatHTMLPanel draws them on).
     */
    public static final int DIFF_LAYER = 99999;

    private static final Key<InlineSelection> INLINE_SELECTION = Key.create("snap.inline.chat.selection");

    private InlineChatHtml() {
    }

    /**
     * Page body class of the theme.
     *
     * @param isDark dark editor scheme
     * @return class name
     */
    public static String getTheme(boolean isDark) {
        return isDark ? "vscode-dark" : "vscode-light";
    }

    /**
     * Starts following the range as the inline selection of the editor.
     *
     * @param editor editor
     * @param startOffset range start
     * @param endOffset range end
     */
    public static void startInlineSelection(@NotNull Editor editor, int startOffset, int endOffset) {
        stopInlineSelection(editor);
        InlineSelection selection = new InlineSelection(startOffset, endOffset);
        editor.getDocument().addDocumentListener(selection);
        editor.putUserData(INLINE_SELECTION, selection);
    }

    /**
     * Stops following the inline selection of the editor.
     *
     * @param editor editor
     */
    public static void stopInlineSelection(@NotNull Editor editor) {
        InlineSelection selection = editor.getUserData(INLINE_SELECTION);
        if (selection != null) {
            editor.getDocument().removeDocumentListener(selection);
            editor.putUserData(INLINE_SELECTION, null);
        }
    }

    /**
     * The inline selection as it is now, or null when the editor has none.
     *
     * @param editor editor, may be null
     * @return range or null
     */
    @Nullable
    public static TextRange getInlineSelection(@Nullable Editor editor) {
        if (editor == null) {
            return null;
        }
        InlineSelection selection = editor.getUserData(INLINE_SELECTION);
        if (selection == null) {
            return null;
        }
        int length = editor.getDocument().getTextLength();
        return new TextRange(Math.min(selection.start, length), Math.min(selection.end, length));
    }

    /**
     * The inline selection after a document change (already moved by it); an editor without one gives
     * an empty range at the change.
     *
     * @param editor editor
     * @param event the change
     * @return range
     */
    @NotNull
    public static TextRange getInlineSelection(@NotNull Editor editor, @NotNull DocumentEvent event) {
        TextRange range = getInlineSelection(editor);
        return range == null ? new TextRange(event.getOffset(), event.getOffset()) : range;
    }

    /**
     * The inline selection as a text detail (its text, whole lines and place), or null when there is
     * none or it holds only white space.
     *
     * @param editor editor, may be null
     * @return detail or null
     */
    @Nullable
    public static TextDetail getSelectedInlineTextDetail(@Nullable Editor editor) {
        TextRange range = getInlineSelection(editor);
        if (range == null) {
            return null;
        }
        Document document = editor.getDocument();
        String text = document.getText(range);
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (text.isBlank() || file == null) {
            return null;
        }
        int startLine = document.getLineNumber(range.getStartOffset());
        int endLine = document.getLineNumber(range.getEndOffset());
        TextPosition position = new TextPosition(file, startLine,
            range.getStartOffset() - document.getLineStartOffset(startLine), endLine,
            range.getEndOffset() - document.getLineStartOffset(endLine), range.getStartOffset(), range.getEndOffset());
        return new TextDetail(text, text, position, LanguageMapUtil.getLanguageFromExt(file.getExtension()));
    }

    /**
     * Removes the diff highlighters and the accept/decline inlays.
     *
     * @param editor editor, may be null
     */
    public static void removeDiff(@Nullable Editor editor) {
        if (editor == null) {
            return;
        }
        for (RangeHighlighter highlighter : editor.getMarkupModel().getAllHighlighters()) {
            if (highlighter.getLayer() == DIFF_LAYER) {
                editor.getMarkupModel().removeHighlighter(highlighter);
            }
        }
        InlayUtil.removeAllInlays(editor, PresentationRenderer.class);
    }

    /**
     * Writes the answer's code over the inline selection, as one undoable command. The panel, a
     * listener of the document, then draws the diff against the initial text.
     *
     * @param textToInsert code of the answer
     * @param project project
     */
    public static void insertTextFormatted(String textToInsert, Project project) {
        InlineChatService service = InlineChatService.getInstance(project);
        Editor editor = service.getPanel().getEditor();
        TextRange range = getInlineSelection(editor);
        if (editor == null || range == null) {
            return;
        }
        String initial = service.getInitialText() == null ? "" : service.getInitialText().getCompleteText();
        String text = matchTrailingLineBreak(textToInsert, initial);
        service.setReplacing(true);
        try {
            Threads.writeCommand(project, () -> {
                editor.getDocument().replaceString(range.getStartOffset(), range.getEndOffset(), text);
                PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            });
        } finally {
            service.setReplacing(false);
        }
    }

    /**
     * The answer ends with a line break exactly when the replaced text did, so the lines after the
     * selection stay where they were.
     */
    private static String matchTrailingLineBreak(String text, String initial) {
        String stripped = text;
        while (stripped.endsWith("\n")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return initial.endsWith("\n") ? stripped + "\n" : stripped;
    }

    /**
     * The shown diff block that covers a document line, or null.
     *
     * @param editor editor
     * @param line document line
     * @param diffs the shown blocks
     * @return block or null
     */
    @Nullable
    public static DiffInfo findDiffAtLine(@NotNull Editor editor, int line, List<DiffInfo> diffs) {
        TextRange range = getInlineSelection(editor);
        if (range == null) {
            return null;
        }
        int firstLine = editor.getDocument().getLineNumber(range.getStartOffset());
        for (DiffInfo diff : diffs) {
            int start = diff.getLineFragment().getStartLine2() + firstLine;
            int end = Math.max(diff.getLineFragment().getEndLine2() + firstLine, start + 1);
            if (line >= start && line < end) {
                return diff;
            }
        }
        return null;
    }

    /**
     * Presses the accept or decline button of a shown diff block, as a click on it would.
     *
     * @param editor editor
     * @param diff the block
     * @param accept accept, else decline
     * @return whether the block's buttons were found
     */
    public static boolean pressDiffButton(@NotNull Editor editor, @NotNull DiffInfo diff, boolean accept) {
        TextRange range = getInlineSelection(editor);
        if (range == null) {
            return false;
        }
        Document document = editor.getDocument();
        int line = diff.getLineFragment().getStartLine2() + document.getLineNumber(range.getStartOffset());
        if (line >= document.getLineCount()) {
            return false;
        }
        int offset = diff.getChangeType() == DiffInfo.ChangeType.DELETED ? document.getLineStartOffset(line)
            : document.getLineEndOffset(line);
        List<Inlay<?>> inlays = new ArrayList<>(editor.getInlayModel().getInlineElementsInRange(offset, offset));
        inlays.addAll(editor.getInlayModel().getBlockElementsInRange(offset, offset));
        for (Inlay<?> inlay : inlays) {
            if (inlay.getRenderer() instanceof PresentationRenderer) {
                PresentationRenderer renderer = (PresentationRenderer) inlay.getRenderer();
                // The control ends with: accept button, spacer, decline button, spacer.
                int declineWidth = button(editor, "code.chat.inline.changeDecline", false).getWidth();
                int acceptWidth = button(editor, "code.chat.inline.changeAccept", true).getWidth();
                int end = renderer.getPresentation().getWidth() - DiffPresentationFactory.DEFAULT_SPACER;
                int x = accept ? end - declineWidth - DiffPresentationFactory.DEFAULT_SPACER - acceptWidth / 2
                    : end - declineWidth / 2;
                Point point = new Point(x, 1);
                renderer.mouseClicked(new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, x, 1, 1, false, MouseEvent.BUTTON1), point);
                return true;
            }
        }
        return false;
    }

    private static ChunkButtonPresentation button(Editor editor, String actionId, boolean accept) {
        return new ChunkButtonPresentation(ShortcutsUtil.getShortCutFormatted(actionId).replaceAll(" ", ""), editor,
            accept ? JBColor.GREEN : JBColor.RED);
    }

    /**
     * Follows a range of the document through edits: an edit before it moves it, an edit inside it
     * or touching its start grows or shrinks it, an edit after it leaves it.
     */
    private static final class InlineSelection implements DocumentListener {
        private int start;

        private int end;

        InlineSelection(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
            int offset = event.getOffset();
            int oldEnd = offset + event.getOldLength();
            int delta = event.getNewLength() - event.getOldLength();
            if (oldEnd < start || (oldEnd == start && event.getOldLength() > 0)) {
                start += delta;
                end += delta;
            } else if (offset <= end) {
                int newStart = Math.min(start, offset);
                end = Math.max(offset + event.getNewLength(), end + delta);
                start = newStart;
            }
        }
    }
}
