/*
 * Builds the server message. For an editor request it also adds task parameters from the selection
 * and records the selection as the chat's preview, then sends a Harmony unit-test task through
 * ChatBaseAction.sendPromptMessage.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the editor selection to chat as a Harmony unit-test generation task (action id
 * code.chat.generateharmonyut, registered at start-up by ChatStartupActivity), or relies on the web
 * view entry when the request starts there.
 */
public class GenerateHarmonyUTAction extends ChatBaseAction {
    public GenerateHarmonyUTAction() {
        super(I18nBundle.message("generate.ut.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }

        Map<String, Object> messageMap = getServerMessage(project);

        TextDetail selectedTextDetail = null;
        // From the web view the editor is not read, so the selection stays null and no
        // taskParameters are added.
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            selectedTextDetail = SelectUtil.getSelectedTextDetail(editor);
            if (selectedTextDetail == null) {
                // Without a selection nothing is sent.
                return;
            }
            messageMap.put("taskParameters", getTaskParameters(project, selectedTextDetail));
            ChatMessageManager.getInstance(project).setPreviewTextDetail(selectedTextDetail);
            // Clears any payload left by a web view request, so it is not sent with this editor
            // request.
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }

        // A true result from the token check ends the action without sending.
        if (CalculationTokenUtil.getValidateResult(project, selectedTextDetail)) {
            return;
        }

        // The selection may be null here for a web view request.
        sendPromptMessage(event, selectedTextDetail, MenuTaskEnum.UT_HARMONY, null, messageMap);
    }
}
