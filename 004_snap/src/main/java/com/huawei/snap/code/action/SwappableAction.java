package com.huawei.snap.code.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An IDE action whose registration this plug-in takes over: while the swap condition holds the
 * plug-in's own action runs, otherwise the original one.
 */
public interface SwappableAction {
    /**
     * The replacement for an IDE action id: accept-word for "EditorNextWord", accept-completion for
     * "EditorChooseLookupItemReplace" (Tab while the completion popup is open); null for other ids
     * or when the IDE has no action under the id.
     *
     * @param actionId IDE action id
     * @return the replacement, or null
     */
    @Nullable
    static SwappableAction swapFor(@NotNull String actionId) {
        if (ActionManager.getInstance().getAction(actionId) == null) {
            return null;
        }
        switch (actionId) {
            case "EditorNextWord":
                return new InsertWordEditorAction();
            case "EditorChooseLookupItemReplace":
                return new ApplyEditorAction(actionId);
            default:
                return null;
        }
    }

    boolean isEnabled();

    /**
     * Puts this action in the place of the original.
     */
    void swap();

    boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret,
                          DataContext dataContext);

    void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext);
}
