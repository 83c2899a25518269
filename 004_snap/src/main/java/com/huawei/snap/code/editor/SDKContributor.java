/*
 * A completion contributor that adds no completion variants. Each completion call attaches a fresh
 * SDKCompletionListener to the editor's active lookup, and it sets SDKCompletionManager's check
 * flag when the code generation enable setting is not true. The volatile field remembers the last
 * attached listener, so the next call can remove it from the active lookup before attaching the
 * new one.
 */
package com.huawei.snap.code.editor;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * SDKContributor class
 */
public class SDKContributor extends CompletionContributor {

    /**
     * Shared across calls on this contributor instance, and replaced only when a lookup is active.
     */
    private volatile SDKCompletionListener currentListener = null;
    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Lets the platform end this call early if completion has been cancelled.
        ProgressManager.checkCanceled();
        Project project = parameters.getEditor().getProject();
        SDKCompletionListener listener = new SDKCompletionListener(parameters.getEditor(), project);
        registerLookupListener(listener, parameters.getEditor());
        // parseBoolean returns false for a missing (null) value, so an unset setting counts as
        // disabled and sets the flag.
        if (!Boolean.parseBoolean(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"))) {
            SDKCompletionManager.getInstance().setCheck(true);
        }
    }

    private void registerLookupListener(SDKCompletionListener lookupListener, Editor editor) {
        LookupEx lookup = LookupManager.getActiveLookup(editor);
        if (lookup != null) {
            // Removing the previous listener stops the close and select handlers from running
            // twice when completion runs again on the same lookup.
            if (currentListener != null) {
                lookup.removeLookupListener(currentListener);
            }
            currentListener = lookupListener;
            lookup.addLookupListener(currentListener);
        }
    }
}
