/*
 * Opens the inline chat on the selection of the event's editor. When the event carries no editor,
 * it falls back to the inline chat's editor or the selected editor.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.edit: opens the inline chat over the lines of the selection.
 */
public class InlineChatEditAction extends InlineChatBaseAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        Editor editor = getEditor(event);
        // Stops unless the selection is non-blank and within the inline chat's length limit.
        if (project == null || !shouldBeAvailable(editor)) {
            return;
        }
        TextDetail selection = SelectUtil.getSelectedTextDetail(editor);
        if (selection == null) {
            return;
        }
        InlineChatService.getInstance(project).show(editor, selection);
    }
}
