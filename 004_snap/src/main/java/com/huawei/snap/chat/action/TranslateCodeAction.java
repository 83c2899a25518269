/*
 * Action that sends the editor selection to the chat panel and then tells the chat view to show
 * its translate text area. update hides the action on every refresh. actionPerformed checks that
 * the project is valid, that there is an editor and that text is selected. It then sends the
 * selected text through ChatMessageUtil, closes open IDE popups, and sends the chat manager a
 * JSON-serialized ChatMessage of type SHOW_TRANSLATE_ON_TEXTAREA. The selection is always sent
 * before the display message.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.IdePopupUtil;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 类 TranslateCodeAction
 *
 */
public class TranslateCodeAction extends ChatBaseAction {
    /**
     * TranslateCodeAction
     */
    TranslateCodeAction() {
        super(I18nBundle.message("translate.code.action.text"));
    }

    /**
     * actionPerformed
     *
     * @param event AnActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        // ProjectUtils decides what counts as invalid, so this covers more than a plain null
        // check.
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        Editor editor = CommonDataKeys.EDITOR.getData(event.getDataContext());
        // Reads the editor from the event's data context; with no editor there is no selection, so
        // the method returns.
        if (editor == null) {
            return;
        }
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        if (textDetail == null) {
            return;
        }
        // The selection is sent before the translate message is built, so it reaches the chat side
        // first.
        ChatMessageUtil.sendSelectedText(project, textDetail);

        // Closes any open IDE popups before the chat view receives the translate message.
        IdePopupUtil.closeAllPopups();

        ChatMessage translateMessage = new ChatMessage();
        // Only the type is set; every other field keeps its default when fastjson serializes the
        // message on the next line.
        translateMessage.setType(ChatMessagePostType.SHOW_TRANSLATE_ON_TEXTAREA.getType());
        String jsonStr = JSON.toJSONString(translateMessage);
        ChatMessageManager.getInstance(project).sendChatMessage(jsonStr, false, false);
    }

    /**
     * update
     *
     * @param e e
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        // Runs on every presentation refresh and sets visible to false without any condition.
        e.getPresentation().setVisible(false);
    }
}
