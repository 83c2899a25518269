/*
 * Attaches a caret listener to each newly created editor whose project is open and for which
 * CodePromptEditorManager reports the editor as available. The listener's lifetime is tied to the
 * editor through a Disposable. On each caret move, the listener first sends a move-caret dotting
 * request, then clears the prompt inlays unless a word insertion is in progress. It then either
 * starts EditorDocumentListener's quick start/stop processing or reports a follow-accept dotting
 * event. Processing starts when an inlay is wanted or the caret just stepped over a closing pair
 * character, provided there is no selection.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.action.InsertWordEditorAction;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SpiritEditorListener implements EditorFactoryListener {
    /**
     * Closing characters of bracket and quote pairs; stepping right over one of them still
     * triggers processing.
     */
    private static final Set<String> matchPairRight = Set.of(")", "]", "}", ">", "'", "\"");

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        Project project = editor.getProject();
        if (project == null || project.isDisposed() || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
            return;
        }
        // Because this disposable is parented to the editor, the caret listener is removed when
        // the editor is disposed, with no explicit removal needed.
        Disposable copilotEditorListener = Disposer.newDisposable("copilotEditorListener");
        EditorUtil.disposeWithEditor(editor, copilotEditorListener);
        editor.getCaretModel().addCaretListener(new SpiritCaretListener(editor), copilotEditorListener);
    }

    private static final class SpiritCaretListener implements CaretListener {
        @NotNull
        private final Editor editor;

        public SpiritCaretListener(@NotNull Editor editor) {
            this.editor = editor;
        }

        @Override
        public void caretPositionChanged(@NotNull CaretEvent event) {
            // Events arriving after the project is gone or disposed are dropped.
            Project project = editor.getProject();
            if (project == null || project.isDisposed()) {
                return;
            }

            // Sent for every caret move that reaches here, before any inlay handling.
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.MOVE_CARET.getSceneInfo());
            // 插入单词过程中不清除inlay
            if (!InsertWordEditorAction.inProgress) {
                // Skipped while InsertWordEditorAction.inProgress is set, so inserted words do not
                // wipe the inlay that is currently shown.
                CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            }
            final Caret caret = event.getCaret();
            // A null caret or an active selection always takes the else branch.
            if ((EditorDocumentListener.isNeedInlay() || isOverMatchPair(event))
                    && caret != null && !caret.hasSelection()) {
                EditorDocumentListener.processQuickStartStop(editor);
            } else {
                CodeGenerationDottingUtil.completionFollowDottingAccept(editor);
            }
        }

        /**
         * 判断光标是否向前移动了一个字符，且越过的字符为匹配对右边的字符
         */
        private boolean isOverMatchPair(CaretEvent event) {
            // True only when the caret stayed on its line and its column grew by exactly one, e.g.
            // 5 to 6.
            if (event.getOldPosition().line == event.getNewPosition().line
                    && event.getOldPosition().column == event.getNewPosition().column - 1) {
                int offset = event.getCaret().getOffset();
                // Guards the substring below, which would otherwise start at -1.
                if (offset < 1) {
                    return false;
                }
                // The single character just before the new caret; after stepping past ")" in
                // "foo()", it is ")".
                String changedText = editor.getDocument().getText().substring(offset - 1, offset);
                return matchPairRight.contains(changedText);
            }
            return false;
        }
    }
}
