/*
 * Application-level service that lets a caller step through alternative completion suggestions for
 * an editor, or ask for them to be generated again. Each public method first looks up the request
 * result that EditorStatusService holds for the editor, and returns silently when there is none.
 * Stepping backward or forward asks that result for the neighbouring solution and hands it to
 * CodePromptEditorManager to redraw the inlays. Regeneration first stores the result in
 * ProactivelyTriggerCodeRegeneration and then fires the "codespirit.regenerate" action.
 */
package com.huawei.snap.code.toolwindow;

import com.huawei.snap.code.action.ProactivelyTriggerCodeRegeneration;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.playback.commands.ActionCommand;

import java.awt.event.InputEvent;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptPanelManager {
    private static final Logger log = LoggerFactory.getLogger(PromptPanelManager.class);

    /**
     * Returns the instance registered with the application, so every editor is served by the same
     * manager.
     */
    @NotNull
    public static PromptPanelManager getInstance() {
        return ApplicationManager.getApplication()
                .getService(PromptPanelManager.class);
    }

    public void showPrevInlaySet(@NotNull Editor editor) {
        Optional<EditorRequestResult> result = EditorStatusService.getInstance().getRequestResult(editor);
        if (result.isEmpty()) {
            return;
        }
        EditorRequestResult editorRequestResult = result.get();
        // When hasPrevSolution is false the call does nothing and the inlays already shown stay as
        // they are.
        if (editorRequestResult.hasPrevSolution()) {
            ReformatCompletion solution = editorRequestResult.getPrevSolution(editor);
            CodePromptEditorManager.getInstance()
                    .insertInlays(solution, editorRequestResult.getRequest(), editor, true, true, true, false);
        }
    }

    public void showNextInlaySet(@NotNull Editor editor) {
        Optional<EditorRequestResult> result = EditorStatusService.getInstance().getRequestResult(editor);
        if (result.isEmpty()) {
            return;
        }
        EditorRequestResult editorRequestResult = result.get();
        // Same as the backward step: if no next solution exists, the current inlays are left
        // untouched.
        if (editorRequestResult.hasNextSolution()) {
            ReformatCompletion solution = editorRequestResult.getNextSolution(editor);
            CodePromptEditorManager.getInstance()
                    .insertInlays(solution, editorRequestResult.getRequest(), editor, true, true, true, false);
        }
    }

    // 主动触发重新生成代码
    public void regenerateCode(@NotNull Editor editor) {
        Optional<EditorRequestResult> result = EditorStatusService.getInstance().getRequestResult(editor);
        if (result.isEmpty()) {
            return;
        }
        EditorRequestResult editorRequestResult = result.get();
        // The result is stored before regenerate() runs, because the action that regenerate()
        // fires is only dispatched later on the event thread.
        ProactivelyTriggerCodeRegeneration.setEditorRequestResult(editorRequestResult);
        regenerate();
    }

    private void regenerate() {
        String codeRegenerationActionId = "codespirit.regenerate";
        AnAction action = ActionManager.getInstance().getAction(codeRegenerationActionId);
        // The input event for this action id is passed on to tryToExecute as the event that
        // triggered the action.
        InputEvent inputEvent = ActionCommand.getInputEvent(codeRegenerationActionId);
        // invokeLater defers the call to the event dispatch thread; the final true argument asks
        // tryToExecute to run the action at once when that deferred task starts.
        ApplicationManager.getApplication().invokeLater(() ->
                ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, true));
    }
}
