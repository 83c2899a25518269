// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.EditorActionHandler: what an editor action does on the caret.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
    protected EditorActionHandler() {
    }

    public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret == null ? editor.getCaretModel().getCurrentCaret() : caret, dataContext);
    }

    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
        return true;
    }

    public final void execute(Editor editor, Caret caret, DataContext dataContext) {
        // Calls doExecute once, ignoring runForAllCarets; the platform runs it for each caret when
        // the caret is null.
        doExecute(editor, caret, dataContext);
    }

    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    }

    public boolean executeInCommand(Editor editor, DataContext dataContext) {
        return true;
    }

    public boolean runForAllCarets() {
        return false;
    }

    public DocCommandGroupId getCommandGroupId(Editor editor) {
        return DocCommandGroupId.noneGroupId(editor.getDocument());
    }
}
