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
 * Sends the editor selection to chat as a unit-test generation task (action id code.chat.generateut), or
 * relies on the web view entry when the request starts there.
 */
public class GenerateUTAction extends ChatBaseAction {
    GenerateUTAction() {
        super(I18nBundle.message("generate.ut.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }

        Map<String, Object> messageMap = getMessage(project);

        TextDetail selectedTextDetail = null;
        // A web view entry skips the editor, so selectedTextDetail stays null and no
        // taskParameters are added.
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            selectedTextDetail = SelectUtil.getSelectedTextDetail(editor);
            // Without a selection nothing is sent.
            if (selectedTextDetail == null) {
                return;
            }
            messageMap.put("taskParameters", getTaskParameters(project, selectedTextDetail));
            ChatMessageManager.getInstance(project).setPreviewTextDetail(selectedTextDetail);
            // The editor path clears any web view payload before sending.
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }

        // A true result ends the action without sending.
        if (CalculationTokenUtil.getValidateResult(project, selectedTextDetail)) {
            return;
        }

        sendPromptMessage(
            event,
            selectedTextDetail,
            MenuTaskEnum.UT,
            null,
                messageMap);
    }

    /**
     * Get message.
     *
     * @param project Project
     * @return message
     */
    public Map<String, Object> getMessage(@NotNull Project project) {
        return getServerMessage(project);
    }
}
