/*
 * Action that asks for a single-line completion at the caret when triggered by hand.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.editor.Editor;

/**
 * 主动触发单行补全
 */
public class ProactivelyTriggerCodeByLine extends ProactivelyTriggerCode {
    ProactivelyTriggerCodeByLine() {
        super(I18nBundle.message("codespirit.proactivelyTrigger.action.text"));
    }

    /**
     * Same request as the manual trigger, in single-line mode.
     */
    @Override
    public void processBigModel(Editor editor, TriggerPoint triggerPoint, boolean proactivelyTrigger) {
        // Passes the caller's trigger point and proactive flag through unchanged; the mode
        // argument is the single-line type from CodeModeEnum, and the other boolean flags are
        // fixed to false.
        CodePromptEditorManager.getInstance().editorModified(editor, triggerPoint, false, false,
                proactivelyTrigger, false, CodeModeEnum.SINGLE_LINE.getType());
    }
}
