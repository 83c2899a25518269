/*
 * Moves the editor to the next inline suggestion set, but only when the user is logged in and the
 * code-prompt setting is not disabled.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.toolwindow.PromptPanelManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/**
 * 下一个交互块
 */
public class ShowNextEditorInlayAction extends ShowEditorInlayAction {
    ShowNextEditorInlayAction() {
        super(I18nBundle.message("codespirit.cycleNextInlays.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // Both gates are silent: when logged out, or when the stored setting equals the disable
        // switch, nothing happens; an unset setting counts as enabled.
        LoginService service = ApplicationManager.getApplication().getService(LoginService.class);
        if (!service.isLogin() || CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor != null) {
            PromptPanelManager.getInstance().showNextInlaySet(editor);
        }
    }
}
