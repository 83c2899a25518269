/*
 * Accepts the inline code completion shown in an editor. The handler takes the editor's request
 * result from EditorStatusService, and if the current solution yields apply content for the
 * request's new content, it applies the completion and removes the inlays. EditorApplyManager's
 * use-tab flag is raised for the apply and always cleared in finally. update disables the action
 * for a Tab key press when the editor shows no completion inlays, so Tab keeps its normal editor
 * meaning. The action is enabled only for editors in a project with exactly one caret.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorApplyManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.ui.settings.ChooseModelFunction;
import com.huawei.snap.code.ui.settings.ChooseModelLine;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyPromptInlaysAction extends EditorAction implements DumbAware, CodePromptAction {

    private static final Logger log = LoggerFactory.getLogger(ApplyPromptInlaysAction.class);

    public ApplyPromptInlaysAction() {
        super(new ApplyInlaysHandler());
        // With this set, the action works in the editor context of injected code fragments.
        setInjectedContext(true);
        getTemplatePresentation().setText(I18nBundle.message("codespirit.applyInlays.action.text"));
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        if (isIgnoredKeyboardEvent(event)) {
            event.getPresentation().setEnabled(false);
        } else {
            log.info("apply super update");
            super.update(event);
        }
    }

    /**
     * Returns true only for a Tab key event in an editor of a project that has no completion
     * inlays. Any other input, any other key, or a missing project or editor gives false, and the
     * action stays enabled.
     */
    private boolean isIgnoredKeyboardEvent(@NotNull AnActionEvent event) {
        if (!(event.getInputEvent() instanceof KeyEvent)) {
            return false;
        }

        if (((KeyEvent) event.getInputEvent()).getKeyChar() != '\t') {
            return false;
        }

        Project project = event.getProject();
        Editor editor = getEditor(event.getDataContext());

        if (project == null || editor == null) {
            return false;
        }
        // The range starts at offset 0 and spans the whole document text, so inlays anywhere in
        // the file count.
        TextRange textRange = TextRange.from(0, editor.getDocument().getTextLength());
        CodePromptEditorManager editorManager = CodePromptEditorManager.getInstance();
        return editorManager.countCompletionInlays(editor, textRange) == 0;
    }

    static boolean isSupported(@NotNull Editor editor) {
        Project project = editor.getProject();
        // This is always true, so the lookup check never decides anything. The result depends only
        // on a non-null project and a caret count of exactly one.
        boolean isInlayCompletion = true;
        return (project != null) && (editor.getCaretModel().getCaretCount() == 1) &&
                (isInlayCompletion || LookupManager.getActiveLookup(editor) == null);
    }

    private static class ApplyInlaysHandler extends EditorActionHandler {
        @Override
        protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
            return isSupported(editor);
        }

        @Override
        public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
            // Returning false tells EditorAction not to wrap the apply in a command.
            return false;
        }

        @Override
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
            try {
                Project project = editor.getProject();
                if (project == null) {
                    return;
                }

                Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
                if (requestResultOpt.isEmpty()) {
                    return;
                }
                // newContent is only passed on so the solution can build its apply text.
                String newContent = requestResultOpt.get().getRequest().getNewContent();

                EditorRequestResult editorRequestResult = requestResultOpt.get();
                ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
                if (currentSolution == null) {
                    return;
                }

                // A null result means the solution has nothing to apply for this content, so
                // nothing is changed.
                String reformat = currentSolution.getApplyContext(newContent);
                if (reformat == null) {
                    return;
                }

                // The flag is on only while the completion is applied and the inlays are removed.
                // Every early return above also goes through the finally block.
                EditorApplyManager.getInstance().setUseTab(true);
                CodePromptEditorManager.getInstance().applyCompletion(project, editor);
                CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            } catch (Exception e) {
                // Any failure is logged and not rethrown, and the finally block still clears the
                // flag.
                log.error("e->", e);
            } finally {
                EditorApplyManager.getInstance().setUseTab(false);
            }
        }
    }

    /**
     * Reads the stored model-function choice from the application properties and falls back to
     * ChooseModelFunction.on when it is missing or empty.
     */
    private static String getModelTypeFunction() {
        log.info("ApplyPromptInlaysAction getModelTypeFunction");
        PropertiesComponent properties = PropertiesComponent.getInstance();
        String modelTypeFunction = properties.getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.choosemodelfunction");
        if (StringUtils.isEmpty(modelTypeFunction)) {
            modelTypeFunction = ChooseModelFunction.on.value;
        }
        return modelTypeFunction;
    }

    /**
     * Reads the stored model-line choice the same way and falls back to ChooseModelLine.on.
     */
    private static String getModelTypeLine() {
        log.info("ApplyPromptInlaysAction getModelTypeLine");
        PropertiesComponent properties = PropertiesComponent.getInstance();
        String modelTypeLine = properties.getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.choosemodelline");
        if (StringUtils.isEmpty(modelTypeLine)) {
            modelTypeLine = ChooseModelLine.on.value;
        }
        return modelTypeLine;
    }

    private static String findLanguage(PsiFile file) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        return file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }
}
