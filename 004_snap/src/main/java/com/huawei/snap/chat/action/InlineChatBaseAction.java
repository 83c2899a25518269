package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the inline chat actions (ids code.chat.inline.*): they work on the editor of the event, or
 * on the editor the inline chat is open in.
 */
public abstract class InlineChatBaseAction extends MyAnAction {
    protected InlineChatBaseAction() {
    }

    /**
     * Whether an inline chat can start on the editor's selection: a file editor of a project with a
     * non-blank selection no longer than {@link InlineChatHtml#MAX_SELECTION_LENGTH}.
     *
     * @param editor editor, may be null
     * @return whether the selection can be taken
     */
    public static boolean shouldBeAvailable(@Nullable Editor editor) {
        if (editor == null || editor.getProject() == null || !SelectUtil.hasSelectedText(editor)) {
            return false;
        }
        String selected = editor.getSelectionModel().getSelectedText();
        return selected != null && selected.length() <= InlineChatHtml.MAX_SELECTION_LENGTH;
    }

    /**
     * The editor of the event, else the one the inline chat is open in, else the selected one.
     *
     * @param event action event
     * @return editor or null
     */
    @Nullable
    protected static Editor getEditor(@NotNull AnActionEvent event) {
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        Project project = event.getProject();
        if (editor != null || project == null) {
            return editor;
        }
        Editor inlineEditor = InlineChatService.getInstance(project).getPanel().getEditor();
        return inlineEditor != null ? inlineEditor : FileEditorManager.getInstance(project).getSelectedTextEditor();
    }

    /**
     * Presses the accept or decline button of the inline diff block on the caret line of the inline chat's editor.
     *
     * @param event action event
     * @param accept true for accept, false for decline
     */
    protected static void pressDiffButtonAtCaret(@NotNull AnActionEvent event, boolean accept) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        InlineChatService service = InlineChatService.getInstance(project);
        Editor editor = service.getPanel().getEditor();
        if (!service.isInlineChatShown() || editor == null) {
            return;
        }
        int line = editor.getDocument().getLineNumber(editor.getCaretModel().getOffset());
        DiffInfo diff = InlineChatHtml.findDiffAtLine(editor, line, service.getCurrentDiffs());
        if (diff != null) {
            InlineChatHtml.pressDiffButton(editor, diff, accept);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(e.getProject() != null);
    }
}
