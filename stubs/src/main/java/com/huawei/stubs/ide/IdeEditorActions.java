// Stand-in internals for the IntelliJ Platform: the IDE's own editor actions that plug-ins take over by id.
package com.huawei.stubs.ide;

import com.intellij.codeInsight.completion.actions.CodeCompletionAction;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;

/**
 * EditorNextWord moves the caret to the end of the next word; EditorChooseLookupItemReplace (Tab in a completion
 * popup) chooses the popup's item; CodeCompletion opens the completion popup.
 */
public final class IdeEditorActions {
    private IdeEditorActions() {
    }

    /** Registers the actions with the action manager (done once when it is made). */
    public static void register(ActionManager manager) {
        manager.registerAction("EditorNextWord", new EditorAction(new EditorActionHandler() {
            @Override
            protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
                CharSequence text = editor.getDocument().getCharsSequence();
                int offset = editor.getCaretModel().getOffset();
                while (offset < text.length() && !Character.isLetterOrDigit(text.charAt(offset))) {
                    offset++;
                }
                while (offset < text.length() && Character.isLetterOrDigit(text.charAt(offset))) {
                    offset++;
                }
                editor.getCaretModel().moveToOffset(offset);
            }
        }) {
        });
        manager.registerAction("EditorChooseLookupItemReplace", new EditorAction(new EditorActionHandler() {
            @Override
            protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
                return LookupManager.getActiveLookup(editor) != null;
            }

            @Override
            protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
                ((LookupImpl) LookupManager.getActiveLookup(editor)).finishLookup('\t');
            }
        }) {
        });
        manager.registerAction("CodeCompletion", new CodeCompletionAction());
    }
}
