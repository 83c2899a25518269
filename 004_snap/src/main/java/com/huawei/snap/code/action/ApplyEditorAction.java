/*
 * A SwapAction that takes over a key press in the editor. swapCondition asks the code prompt
 * editor manager whether this editor's keyboard event should be ignored, and only otherwise does
 * swapAction run the action registered under the apply-inlays id, passing the same data context.
 */
package com.huawei.snap.code.action;

import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyEditorAction extends SwapAction {
    private static final Logger log = LoggerFactory.getLogger(ApplyEditorAction.class);

    private static final String ACCEPT_INLAYS_KEYSHORTCUTS_ID = "codespirit.applyInlays";

    public ApplyEditorAction(String actionId) {
        super(actionId);
    }

    @Override
    public boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {

        // True unless the manager reports this editor's keyboard event as one to ignore.
        return !CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor);
    }

    @Override
    public void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {
        // ActionManager returns null for an unknown id, so this id must match a registered action.
        AnAction action = ActionManager.getInstance().getAction(ACCEPT_INLAYS_KEYSHORTCUTS_ID);
        // The action runs with the place name "EditorTab" and with no input event or finish
        // callback.
        ActionUtil.invokeAction(action, dataContext, "EditorTab", null, null);
    }
}
