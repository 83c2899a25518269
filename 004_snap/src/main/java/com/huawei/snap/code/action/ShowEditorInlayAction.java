/*
 * Base for the actions that cycle through inline suggestion sets; its own actionPerformed does
 * nothing, and subclasses supply the step. update disables the action for keyboard events when the
 * editor shows no completion inlays, and enables it otherwise.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;

import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;

/**
 * 交互轮转父类
 */
public class ShowEditorInlayAction extends MyAnAction implements DumbAware, CodePromptAction {
    ShowEditorInlayAction(String actionName) {
        super(actionName);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        if (isIgnoredKeyboardEvent(event)) {
            event.getPresentation().setEnabled(false);
        } else {
            event.getPresentation().setEnabled(true);
        }
    }

    /**
     * Counts inlays over the whole document, from 0 to its length; e.g. a keystroke in an editor
     * with zero inlays returns true. Mouse or menu events and events without an editor are never
     * ignored.
     */
    private boolean isIgnoredKeyboardEvent(@NotNull AnActionEvent event) {
        if (!(event.getInputEvent() instanceof KeyEvent)) {
            return false;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return false;
        }

        TextRange textRange = TextRange.from(0, editor.getDocument().getTextLength());
        CodePromptEditorManager editorManager = CodePromptEditorManager.getInstance();
        return editorManager.countCompletionInlays(editor, textRange) == 0;
    }
}
