package com.huawei.snap.code.action;

import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * codespirit.endRequest (Esc): cancels the completion shown or requested in the editor. Disabled
 * while the editor shows no completion, so Esc keeps its usual meaning.
 */
public class EscPromptInlaysAction extends EditorAction implements DumbAware, CodePromptAction {
    public EscPromptInlaysAction() {
        super(new EscHandler());
        setInjectedContext(true);
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Editor editor = getEditor(event.getDataContext());
        if (editor == null || CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor)) {
            event.getPresentation().setEnabled(false);
        } else {
            super.update(event);
        }
    }

    private static class EscHandler extends EditorActionHandler {
        @Override
        protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
            return editor.getProject() != null;
        }

        @Override
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
            // Reported first: the report reads the solution that disposing forgets.
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.ESPACE.getSceneInfo());
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            // Also when only the request was pending and nothing is shown yet: this closes its stream.
            EditorStatusService.getInstance().cancelRequest(editor);
        }
    }
}
