/*
 * Reacts to events of one completion lookup popup for the SDK completion flow. Selecting an item
 * or closing the lookup clears SDKCompletionManager's check flag. Closing also schedules work on
 * the UI thread: prompt inlays are disposed when the user cancelled explicitly, and then the
 * manager is asked to redraw its stored inlays. Moving to another item cancels pending requests on
 * the listener's own alarm, and the other callbacks keep the interface defaults.
 */
package com.huawei.snap.code.editor;

import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;

/**
 * SDKCompletionListener class
 */
public class SDKCompletionListener implements LookupListener {
    private final Alarm alarm = new Alarm();
    private final Editor editor;
    private final Project project;

    public SDKCompletionListener(Editor editor, Project project) {
        this.editor = editor;
        this.project = project;
    }

    @Override
    public void lookupShown(@NotNull LookupEvent event) {
        LookupListener.super.lookupShown(event);
    }

    @Override
    public boolean beforeItemSelected(@NotNull LookupEvent event) {
        return LookupListener.super.beforeItemSelected(event);
    }

    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        lookupSelected();
    }

    @Override
    public void lookupCanceled(@NotNull LookupEvent event) {
        lookupClosed(event);
    }

    @Override
    public void currentItemChanged(@NotNull LookupEvent event) {
        alarm.cancelAllRequests();
    }

    @Override
    public void uiRefreshed() {
        LookupListener.super.uiRefreshed();
    }

    @Override
    public void focusDegreeChanged() {
        LookupListener.super.focusDegreeChanged();
    }

    /**
     * The check flag is cleared at once, while the inlay work runs later through invokeLater on
     * the event dispatch thread, after this callback has returned.
     */
    private void lookupClosed(LookupEvent lookupEvent) {
        ApplicationManager
                .getApplication()
                .invokeLater(() -> {
                    // Only an explicit cancel disposes existing inlays; an implicit close keeps
                    // them, and showInlay then adds the stored ones.
                    if (lookupEvent.isCanceledExplicitly()) {
                        CodePromptEditorManager.getInstance().disposeInlays(this.editor, false);
                    }
                    SDKCompletionManager.getInstance().showInlay();
                }
                );
        SDKCompletionManager.getInstance().setCheck(false);
    }

    private void lookupSelected() {
        SDKCompletionManager.getInstance().setCheck(false);
    }
}
