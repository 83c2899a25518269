/*
 * Editor action that sends the current text selection into the chat. update enables it only for a
 * valid project and an editor with selected text, and only when chat availability is SUPPORTED or
 * WAIT_CHAT_INIT. actionPerformed starts a login check on a pooled thread without waiting for it
 * and reads the selection. For a valid project, it hands the selection to
 * ChatMessageUtil.sendSelectedText and then closes all popups.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.IdePopupUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AddToChatAction extends MyAnAction {
    /**
     * Overwritten on each actionPerformed and used only within that call.
     */
    private TextDetail textDetail;

    /**
     * AddToChatAction constructor.
     *
     */
    public AddToChatAction() {
        super(I18nBundle.message("CodeMate.Internal.AddToChat.action.text", PluginInfoUtils.getPluginName()));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // The login check runs in the background, so the selection is sent whether or not the
        // check has finished.
        ApplicationManager.getApplication().executeOnPooledThread(
            () -> LoginService.getInstance().checkLogin(event.getProject()));

        Editor editor = event.getData(CommonDataKeys.EDITOR);
        this.textDetail = SelectUtil.getSelectedTextDetail(editor);

        Project project = event.getProject();
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }

        ChatMessageUtil.sendSelectedText(project, this.textDetail);

        // Popups are closed only after a valid project's selection has been sent; an invalid
        // project returns before this.
        IdePopupUtil.closeAllPopups();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        Presentation presentation = e.getPresentation();
        // Only setEnabled is used in update, so every rejected case leaves the action visible but
        // greyed out.
        if (ProjectUtils.isInvalidProject(project)) {
            presentation.setEnabled(false);
            return;
        }

        // Get the editor of the action event
        Editor editor = e.getDataContext().getData(CommonDataKeys.EDITOR);

        if (editor == null) {
            presentation.setEnabled(false);
            return;
        }

        if (!SelectUtil.hasSelectedText(editor)) {
            presentation.setEnabled(false);
            return;
        }

        // Any availability other than SUPPORTED or WAIT_CHAT_INIT disables the action;
        // getAvailable is evaluated once for each comparison.
        presentation.setEnabled(ChatActionAvailableEnum.SUPPORTED.equals(ChatAvaliableUtil.getAvailable(e))
            || ChatActionAvailableEnum.WAIT_CHAT_INIT.equals(ChatAvaliableUtil.getAvailable(e)));
    }
}
