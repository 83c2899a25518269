/*
 * Chat action that sends the selected editor code to the chat as a code-optimisation task. update
 * checks the beta optimise switch in the persistent settings and hands off to the base class's
 * update only when the switch is on. actionPerformed gets a server message map from the base
 * class. If the request did not start in the web view, it reads the editor selection, adds task
 * parameters, records the selection as the chat manager's preview text and clears the stored
 * web-view JSON. A token validation step can then stop the request before sendPromptMessage sends
 * it with the CODE_OPTIMIZE task.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 类 OptimizeCodeAction
 *
 */
public class OptimizeCodeAction extends ChatBaseAction {
    /**
     * OptimizeCodeAction
     */
    OptimizeCodeAction() {
        super(I18nBundle.message("optimize.code.action.text"));
    }

    /**
     * update
     *
     * @param e e
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        CodeElfPersistentState codeElfPersistentState = CodeElfPersistentState.getInstance();
        // The switch is read on every update, so a change takes effect at the next presentation
        // refresh.
        boolean oOptimizeState = codeElfPersistentState.betaCodeOptimizeSwitch;
        if (oOptimizeState) {
            super.update(e);
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    /**
     * actionPerformed
     *
     * @param event AnActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Map<String, Object> serverMessage = getServerMessage(project);
        TextDetail textDetail = null;
        // On the web-view path the editor is not read, so textDetail stays null and serverMessage
        // gets no taskParameters entry before validation and sending.
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            textDetail = SelectUtil.getSelectedTextDetail(event.getData(CommonDataKeys.EDITOR));
            // With no selection there is nothing to optimise, so the method returns before
            // changing any chat manager state.
            if (textDetail == null) {
                return;
            }
            serverMessage.put("taskParameters", getTaskParameters(project, textDetail));

            ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
            // Setting the web-view JSON to null means JSON left over from an earlier web-view
            // request is not kept for this editor request.
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }

        boolean invalidResult = CalculationTokenUtil.getValidateResult(project, textDetail);
        // A true result from getValidateResult stops the request here. This check runs on both
        // paths, so textDetail may be null when it is called.
        if (invalidResult) {
            return;
        }

        sendPromptMessage(event, textDetail, MenuTaskEnum.CODE_OPTIMIZE, null, serverMessage);
    }
}
