/*
 * Dispatches the "Generate Unit Test Cases" action by how it was invoked: a gutter click, an
 * editor selection, the webview or a directory. Subclasses override the protected and public
 * hooks, while the dispatch logic here stays shared. On the selection path, the start and end PSI
 * elements choose between the element hook and the text hook. By default both hooks send the
 * selected editor text after a length check, with "code" and "test_code" parameters. All send
 * paths pass menuTaskEnum, which is null until setMenuTaskEnum is called.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * This class is the base class for generating UT.
 *
 */
public class UTActionHandler {
    /**
     * The task type attached to every prompt; it is shared by all send paths and defaults to null.
     */
    public MenuTaskEnum menuTaskEnum;

    public boolean update(@NotNull AnActionEvent e) {
        VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        // The base check accepts any non-directory file, with no language restriction.
        return canOthersPatchUT(file);
    }

    public boolean checkAvailability(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    /**
     * Generate unit test cases with a dropdown option.
     *
     */
    public void processForClick(@NotNull AnActionEvent e, @NotNull Project project) {
        // An empty result means no element could be resolved at the click, which is reported as an
        // unsupported file.
        Optional<PsiElement> clickedPsiElementOptional = ChatAvaliableUtil.getClickPsiElement(e);
        if (clickedPsiElementOptional.isEmpty()) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("ut.availability.unsupported.file.click"), null);
            return;
        }
        processForClickedElement(e, project, clickedPsiElementOptional.get());
    }

    /**
     * The default rejects clicks with a "not empty text" notice; a subclass supplies real click
     * handling.
     */
    public void processForClickedElement(@NotNull AnActionEvent e,
            @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            ChatActionAvailableEnum.NOT_EMPTY_TEXT.getDescription(), null);
    }

    public void processForSelected(@NotNull AnActionEvent e, @NotNull Project project) {
        Optional<ArrayList<PsiElement>> psiElementsOptional = ChatAvaliableUtil.getSelectedPsiElement(e);
        if (psiElementsOptional.isEmpty()) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NO_VALID_METHOD.getDescription(), null);
            return;
        }
        ArrayList<PsiElement> psiElements = psiElementsOptional.get();
        // Exactly a [start, end] pair is expected; any other size returns silently without a
        // notice.
        if (psiElements.size() != 2) {
            return;
        }
        PsiElement startPsiElement = psiElements.get(0);
        PsiElement endPsiElement = psiElements.get(1);
        // Reference equality: a selection inside one element takes the element hook, while a
        // selection across different elements takes the text hook.
        if (startPsiElement == endPsiElement) {
            processForSelectedElement(e, project, startPsiElement);
        } else {
            processForSelectedText(e, project);
        }
    }

    protected void processForSelectedElement(@NotNull AnActionEvent e,
            @NotNull Project project, PsiElement psiElement) {
        sendMessageForOtherMethod(e, project);
    }

    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        sendMessageForOtherMethod(e, project);
    }

    public void processForWebview(@NotNull AnActionEvent e, @NotNull Project project) {
        // No text detail is passed, only the base server message, so the webview supplies the
        // content itself.
        ChatBaseAction.sendPromptMessage(e, null, menuTaskEnum, null, ChatBaseAction.getServerMessage(project));
    }

    /**
     * Directories are ignored in the base handler.
     */
    public void processForDir(@NotNull AnActionEvent e,
            @NotNull Project project, @NotNull VirtualFile virtualFile) {
        // do nothing.
    }

    private boolean canOthersPatchUT(VirtualFile virtualFile) {
        // A null file is treated as unavailable rather than failing.
        return virtualFile != null && !virtualFile.isDirectory();
    }

    private void sendMessageForOtherMethod(@NotNull AnActionEvent e, @NotNull Project project) {
        // Send prompts to service.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        // When no text detail is produced, nothing is sent and the user sees no notice.
        if (textDetail == null) {
            return;
        }
        sendMessageForOtherMethod(e, project, textDetail);
    }

    private void sendMessageForOtherMethod(@NotNull AnActionEvent e,
            @NotNull Project project, TextDetail textDetail) {
        // The complete text is checked against MAX_UT_MESSAGE_LENGTH; oversized text produces a
        // warning quoting the limit and stops the send.
        if (ChatMessageUtil.isInValidTextLength(textDetail.getCompleteText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", new Object[]{ConstantUtil.MAX_UT_MESSAGE_LENGTH}), null);
            return;
        }
        // The server message gets the same complete text as the prompt under "taskParameters".
        ChatBaseAction.sendPromptMessage(e, textDetail, menuTaskEnum, null,
            getServerMessage(project, textDetail.getCompleteText()));
    }

    public static Map<String, Object> getServerMessage(
            @NotNull Project project, String code) {
        Map<String, Object> message = ChatBaseAction.getServerMessage(project);
        // Both "code" and "test_code" hold the same string; a null code is stored as null under
        // both keys.
        message.put("taskParameters", new HashMap<Object, Object>() {
            {
                put("code", code);
                put("test_code", code);
            }
        });
        return message;
    }

    /**
     * Must be called before any send path, otherwise prompts carry a null task type.
     */
    public void setMenuTaskEnum(MenuTaskEnum menuTaskEnum) {
        this.menuTaskEnum = menuTaskEnum;
    }
}
