package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.snap.code.action.InsertWordEditorAction;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts automatic completion from typing: an Enter starts the Enter countdown at once; typed text
 * marks that an inlay is wanted, and the caret move that follows it (SpiritEditorListener) starts
 * the pause countdown through processQuickStartStop.
 */
public class EditorDocumentListener implements DocumentListener {
    private static final Logger log = LoggerFactory.getLogger(EditorDocumentListener.class);

    private static volatile boolean needInlay = false;

    /**
     * Whether the last document change was typed text that should be completed once typing pauses.
     */
    public static boolean isNeedInlay() {
        return needInlay;
    }

    /**
     * Starts the pause countdown for the editor.
     *
     * @param editor the editor typed in
     */
    public static void processQuickStartStop(@NotNull Editor editor) {
        needInlay = false;
        new TikTokCountNew(System.currentTimeMillis(), editor, TikTokCountNew.START_STOP).active();
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        needInlay = false;
        Editor editor = findFocusedEditor(event.getDocument());
        if (editor == null || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
            return;
        }
        Project project = editor.getProject();
        // Text put in by the plug-in itself (accepting a completion or a word, applying a next-edit
        // suggestion) starts no new completion.
        if (EditorApplyManager.getInstance().isApplying() || InsertWordEditorAction.inProgress
                || NextEditComponentManager.getInstance(project).isUseTab()) {
            return;
        }
        // A new change ends the wait for a manual trigger's answer, so automatic triggers run again.
        Debounce.setTrigger(false);
        // Typing while a completion is shown follows or ignores it (reported once the caret stands after the new
        // text); after an accept there is none to report.
        if (!CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor)) {
            ApplicationManager.getApplication().invokeLater(
                    () -> CodeGenerationDottingUtil.handleCodeCompletionFollowingDot(editor));
        }
        if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
            return;
        }
        String inserted = event.getNewFragment().toString();
        if (inserted.isEmpty()) {
            return;
        }
        if (inserted.startsWith("\n") && inserted.isBlank()) {
            log.debug("[Debounce] enter trigger");
            new TikTokCountNew(System.currentTimeMillis(), editor, TikTokCountNew.ENTER_TRIGGER).active();
        } else {
            needInlay = true;
        }
    }

    private static Editor findFocusedEditor(Document document) {
        for (Editor editor : EditorFactory.getInstance().getEditors(document)) {
            if (editor.getProject() != null && PromptEditorUtil.isFocusedEditor(editor)) {
                return editor;
            }
        }
        return null;
    }
}
