/*
 * Takes the selection of the event's editor, or of a fallback editor. It either opens an inline
 * chat on that selection or, when the chat is already open in that editor, adds the selection to
 * the chat's lines.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.addEdit: adds the selection to the lines of the open inline chat, or opens one.
 */
public class InlineChatAddEditAction extends InlineChatBaseAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        Editor editor = getEditor(event);
        // The selection must be non-blank and within the inline chat's length limit.
        if (project == null || !shouldBeAvailable(editor)) {
            return;
        }
        TextDetail selection = SelectUtil.getSelectedTextDetail(editor);
        if (selection == null) {
            return;
        }
        InlineChatService service = InlineChatService.getInstance(project);
        // With no chat shown, or with one shown in another editor, a new chat opens on this
        // selection.
        if (!service.isInlineChatShown() || service.getPanel().getEditor() != editor) {
            service.show(editor, selection);
            return;
        }
        // A false result leaves the lines unchanged and tells the user to wait for the inline chat
        // to end.
        if (!service.addToInlineSelection(editor, selection)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.WAIT_INLINE_CHAT_END.getDescription(), null);
        }
    }
}
