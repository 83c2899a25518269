/*
 * Replaces the handler of an editor action so that each execution runs either subclass behaviour
 * or the original handler. The constructor captures the handler currently installed for the id,
 * and swap() installs this object in its place through EditorActionManager, so construction must
 * come before swap(). doExecute chooses by swapCondition, while the enabling, command, caret and
 * command-group queries all delegate to the captured handler, so the action otherwise behaves as
 * before.
 */
package com.huawei.snap.code.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the place of an editor action handler and delegates to the original unless the swap condition holds.
 */
public abstract class SwapActionHandler extends EditorActionHandler implements SwappableAction {
    private static final Logger log = LoggerFactory.getLogger(SwapActionHandler.class);
    private final String actionId;
    private final EditorActionHandler handler;

    public SwapActionHandler(String actionId) {
        this.actionId = actionId;
        // The id must name a registered EditorAction: another action type makes the cast throw
        // ClassCastException, and a null lookup fails on getHandler.
        EditorAction action = (EditorAction) ActionManager.getInstance().getAction(actionId);
        this.handler = action.getHandler();
    }

    @Override
    protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
        Project project = editor.getProject();
        // Without a project neither the swap path nor the original handler runs.
        if (project == null) {
            return;
        }
        if (this.swapCondition(editor, project, caret, dataContext)) {
            this.swapAction(editor, project, caret, dataContext);
        } else {
            // Failures of the original handler are logged with the action id and not rethrown;
            // exceptions from swapAction propagate.
            try {
                this.handler.execute(editor, caret, dataContext);
            } catch (Exception e) {
                log.warn("execute action:" + this.actionId + " failed", e);
            }
        }
    }

    @Override
    public void swap() {
        EditorActionManager.getInstance().setActionHandler(this.actionId, this);
    }

    @Override
    protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
        // Enablement always follows the original handler, even when swapCondition would hold.
        return this.handler.isEnabled(editor, caret, dataContext);
    }

    @Override
    public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
        return this.handler.executeInCommand(editor, dataContext);
    }

    @Override
    public boolean runForAllCarets() {
        return this.handler.runForAllCarets();
    }

    @Override
    public DocCommandGroupId getCommandGroupId(@NotNull Editor editor) {
        return this.handler.getCommandGroupId(editor);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getActionId() {
        return actionId;
    }

    public EditorActionHandler getHandler() {
        return handler;
    }
}
