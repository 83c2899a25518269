/*
 * Re-requests a suggestion for the editor's last request, reusing the gating and language dispatch
 * of ProactivelyTriggerCode and replacing only processBigModel. The last request result is held in
 * a static field shared by all instances and exposed through static accessors.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.Constants;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.Optional;

/**
 * 重新生成
 */
public class ProactivelyTriggerCodeRegeneration extends ProactivelyTriggerCode {
    /**
     * Maximum times of Code Completions regeneration.
     */
    public static final int COMPLETIONS_LIMIT = 5;

    /**
     * Static, so it is shared across every instance and editor; it stays null until
     * processBigModel or the setter assigns it.
     */
    private static EditorRequestResult editorRequestResult = null;

    ProactivelyTriggerCodeRegeneration() {
        super(I18nBundle.message("codespirit.regenerate.action.text"));
    }

    @Override
    public void processBigModel(Editor editor, TriggerPoint triggerPoint,
                                boolean proactivelyTrigger) {
        Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
        // With no stored request for this editor there is nothing to regenerate.
        if (requestResult.isEmpty()) {
            return;
        }
        editorRequestResult = requestResult.get();
        boolean refresh = true;
        // If the cache reports that the editor changed, earlier solutions are dropped and refresh
        // is turned off.
        if (CacheService.getInstance(editor.getProject()).hasModified(editor)) {
            editorRequestResult.setSolutions(new ArrayList<>());
            refresh = false;
        }
        // The limit counts completions, not solutions, and is checked after the clear above; e.g.
        // 4 completions proceed, while 5 or more only show a warning.
        if (editorRequestResult.getCompletions().size() >= COMPLETIONS_LIMIT) {
            NotificationUtil.warn(editor.getProject(), Constants.CODE_GENERATION_CONTENT_NAME,
                    I18nBundle.message("code.generation.regenerate.limit"), null);
            return;
        }
        boolean whetherAccept = false;
        // Reuses the stored request's trigger type instead of the multi-line mode, and sets the
        // third argument and the proactive flag to true.
        CodePromptEditorManager.getInstance().editorModified(editor, triggerPoint, true, refresh,
                true, whetherAccept, editorRequestResult.getRequest().getTriggerType());
    }

    public static EditorRequestResult getEditorRequestResult() {
        return editorRequestResult;
    }

    public static void setEditorRequestResult(EditorRequestResult editorRequestResult) {
        ProactivelyTriggerCodeRegeneration.editorRequestResult = editorRequestResult;
    }
}
