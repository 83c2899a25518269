/*
 * Replaces a registered IDE action with a wrapper that chooses, on each update and
 * actionPerformed, between the original action and subclass behaviour. The constructor captures
 * the action currently registered under the id, and swap() then re-registers this object under
 * that id, so construction has to come before swap(). swapCondition decides per event: when it
 * holds, the inner wrapper calls the subclass's swapAction; otherwise the event goes to the
 * captured action.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the place of a registered action and delegates to it unless the swap condition holds.
 */
public abstract class SwapAction extends MyAnAction implements SwappableAction {
    private final AnAction baseAction;
    private final String actionId;
    /**
     * Adapter that repeats the project and editor checks, then forwards to the subclass's
     * swapAction with the caret and data context.
     */
    private final AnAction swapAction = new AnAction() {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Project project = event.getProject();
            if (project == null) {
                return;
            }
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            if (editor == null) {
                return;
            }
            Caret caret = event.getData(CommonDataKeys.CARET);
            DataContext dataContext = event.getDataContext();
            SwapAction.this.swapAction(editor, project, caret, dataContext);
        }
    };

    public SwapAction(String actionId) {
        // Captured once here, so this keeps pointing at the original action after swap() registers
        // this object under the same id.
        this.baseAction = ActionManager.getInstance().getAction(actionId);
        this.actionId = actionId;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // Without a project or editor neither path runs, so even the original action is not
        // invoked.
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return;
        }
        Caret caret = event.getData(CommonDataKeys.CARET);
        DataContext dataContext = event.getDataContext();
        if (this.swapCondition(editor, project, caret, dataContext)) {
            this.swapAction.actionPerformed(event);
        } else {
            this.baseAction.actionPerformed(event);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        // Same dispatch as actionPerformed; without a project or editor the presentation is left
        // as it was.
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            return;
        }
        Caret caret = event.getData(CommonDataKeys.CARET);
        DataContext dataContext = event.getDataContext();
        if (this.swapCondition(editor, project, caret, dataContext)) {
            this.swapAction.update(event);
        } else {
            this.baseAction.update(event);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void swap() {
        ActionManager actionManager = ActionManager.getInstance();
        // After this, the original action is reachable only through baseAction.
        actionManager.unregisterAction(actionId);
        actionManager.registerAction(actionId, this);
    }
}
