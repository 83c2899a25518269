package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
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

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(e.getProject() != null);
    }
}
