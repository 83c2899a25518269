package com.huawei.snap.chat.action;

import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.changeDecline: declines the inline diff block on the caret line, as its button does.
 */
public class InlineChatChangeDeclineAction extends InlineChatBaseAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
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
            InlineChatHtml.pressDiffButton(editor, diff, false);
        }
    }
}
