// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.EditorAction: an action run on the editor of its context.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;

public abstract class EditorAction extends AnAction {
    private EditorActionHandler handler;

    protected EditorAction(EditorActionHandler defaultHandler) {
        this.handler = defaultHandler;
    }

    public final EditorActionHandler getHandler() {
        return handler;
    }

    public final EditorActionHandler setupHandler(EditorActionHandler newHandler) {
        EditorActionHandler old = handler;
        handler = newHandler;
        return old;
    }

    /**
     * The flag is ignored in this stub; in the platform it decides whether the action runs in an
     * injected-language editor.
     */
    public void setInjectedContext(boolean worksInInjected) {
    }

    protected Editor getEditor(DataContext dataContext) {
        return CommonDataKeys.EDITOR.getData(dataContext);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        if (editor != null) {
            // Unlike the platform, no undo command is opened around the handler here.
            handler.execute(editor, editor.getCaretModel().getCurrentCaret(), e.getDataContext());
        }
    }

    public void update(Editor editor, Presentation presentation, DataContext dataContext) {
        presentation.setEnabled(handler.isEnabled(editor, null, dataContext));
    }

    @Override
    public void update(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        if (editor == null) {
            e.getPresentation().setEnabled(false);
        } else {
            update(editor, e.getPresentation(), e.getDataContext());
        }
    }
}
