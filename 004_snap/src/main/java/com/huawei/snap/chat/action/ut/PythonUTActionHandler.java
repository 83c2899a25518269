/*
 * Runs the Python variant of the "Generate Unit Test Cases" action, overriding the hooks the base
 * handler dispatches to. The menu entry is enabled only when the Python plugin is enabled and the
 * event's file is a non-directory whose language is "python". Clicks, and selections resolving to
 * a single element, only show a "no valid Python method" notice. A selection spanning different
 * elements is resolved to a Python function, whose text is length-checked and sent with the
 * inherited menuTaskEnum, so setMenuTaskEnum must run first.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.PyFunction;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used to check Python availability and provide prompts
 * when users select "Generate Unit Test Cases" from the context menu.
 *
 */
public class PythonUTActionHandler extends UTActionHandler {
    @Override
    public boolean update(@NotNull AnActionEvent e) {
        // The file can be null when the event carries no file context; canPythonPatchUT treats
        // that as unavailable.
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        return canPythonPatchUT(virtualFile, ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e,
            @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        // Clicking an element never generates tests here; it only reports that no valid Python
        // method was found.
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            ChatActionAvailableEnum.NO_VALID_PYTHON_METHOD.getDescription(), null);
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e,
            @NotNull Project project, PsiElement psiElement) {
        // Reached when the selection's start and end resolve to the same PSI element; it gets the
        // same notice as a click.
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            ChatActionAvailableEnum.NO_VALID_PYTHON_METHOD.getDescription(), null);
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        // Selections spanning different elements send the matched function, or show the notice
        // when none is found.
        ChatAvaliableUtil.getValidPythonMethod(e).ifPresentOrElse(
            pyFunction -> sendMessageForPythonMethod(e, project, pyFunction),
            () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NO_VALID_PYTHON_METHOD.getDescription(), null));
    }

    private boolean canPythonPatchUT(VirtualFile virtualFile, String language) {
        // The language must equal "python" exactly, so a differently cased value disables the
        // action.
        return CommonUtil.hasEnablePythonPlugin() && virtualFile != null && !virtualFile.isDirectory()
            && "python".equals(language);
    }

    private void sendMessageForPythonMethod(@NotNull AnActionEvent e,
            @NotNull Project project, @NotNull PyFunction pyFunction) {
        // The whole function text is measured, not the selection; an oversized function produces a
        // warning quoting the limit and nothing is sent.
        if (ChatMessageUtil.isInValidTextLength(pyFunction.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", new Object[]{ConstantUtil.MAX_UT_MESSAGE_LENGTH}), null);
            return;
        }
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project);
        // Unlike the base text path, no "taskParameters" with the code are added; the Python
        // method context is filled in with a null third argument.
        ChatAvaliableUtil.setPythonMethodContext(serverMessage, project, null);
        ChatBaseAction.sendPromptMessage(e, GutterMenuActionManager.getElementTextDetail(pyFunction),
            menuTaskEnum, null, serverMessage);
    }
}
