/*
 * Handles an explicit user request for a code suggestion at the caret. actionPerformed runs a
 * chain of gates (code-prompt setting, editor availability, project, chat pre-check, open inline
 * chat) and stops at the first that fails. It then records a preprocessing start time, clears the
 * completion manager's check flag, closes any open lookup popup and asks a language-specific
 * support object for a trigger point. A returned point goes to processBigModel, which hands it to
 * CodePromptEditorManager as a multi-line request; subclasses override processBigModel to change
 * only that last step.
 */
package com.huawei.snap.code.action;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.SDKCompletionManager;
import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.DottingService;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主动触发
 */
public class ProactivelyTriggerCode extends MyAnAction implements DumbAware, CodePromptAction {
    private static final Logger log = LoggerFactory.getLogger(ProactivelyTriggerCode.class);

    ProactivelyTriggerCode() {
        super(I18nBundle.message("codespirit.proactivelyTrigger.action.text"));
    }

    /**
     * Lets subclasses supply their own localized label, while the no-argument constructor uses the
     * proactive-trigger label.
     */
    ProactivelyTriggerCode(String actionName) {
        super(actionName);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Only repaints the parent of the editor's content component, and only for updates caused
        // by an input event; no enabled or visible state is set here.
        if (e.getInputEvent() != null) {
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            if (editor != null) {
                editor.getContentComponent().getParent().repaint();
            }
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        try {
            // A stored value equal to the disable switch blocks the request with a warning; an
            // unset value is null, does not match, and so counts as enabled.
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"))) {
                NotificationUtil.warn(event.getProject(), PluginInfoUtils.getPluginName(),
                        I18nBundle.message("code.generation.tip.enable"), null);
                return;
            }

            Editor editor = event.getData(CommonDataKeys.EDITOR);
            if (editor == null || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
                return;
            }

            Project project = editor.getProject();
            if (project == null) {
                return;
            }
            // If the chat pre-check fails, the user is warned that agreement is required and the
            // chat tool window is opened; no suggestion is requested.
            if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("duty.agree.required"), null);
                ChatMessageUtil.showChatToolWindow(project);
                return;
            }
            // A visible inline chat in this project ends the request silently.
            if (InlineChatService.getInstance(project).isInlineChatShown()) {
                return;
            }

            // Both offsets point at the character just before the caret and go unchanged to every
            // canTrigger call; e.g. caret at 10 gives 9 for both, caret at 0 gives -1.
            int newLineOffset = editor.getCaretModel().getOffset() - 1;
            int preLineEndOffset = newLineOffset;
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (file == null) {
                return;
            }

            // Timing starts only after every gate has passed, so rejected requests record no start
            // time.
            DottingService.getInstance(editor.getProject()).setPreprocessStartTime(System.currentTimeMillis());

            // Fixed true marks the request as user-initiated for both canTrigger and
            // editorModified.
            boolean proactivelyTrigger = true;
            // Cleared before the trigger lookup, so it stays cleared even when no trigger point is
            // found.
            SDKCompletionManager.getInstance().setCheck(false);
            // The key is the file language's display name in lower case, compared with fixed
            // strings below; e.g. "Java" becomes "java".
            String language = findLanguage(file);
            Optional<TriggerPoint> triggerPoint = Optional.empty();
            // Any open completion popup is closed before a suggestion is requested.
            LookupManager.getInstance(project).hideActiveLookup();
            // An explicit trigger always passes the function switch as enabled.
            String functionSwitch = CommonSwitchEnum.enable.value;
            // Branch order matters: each language uses its own support only when its plugin or
            // platform check passes, else it falls to the default support; for "c/c++" supportOhos
            // is tested first, so CppLanguageSupport is used only when it returns false.
            if (language.equals("python") && CommonUtil.hasEnablePythonPlugin()) {
                triggerPoint = PythonLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else if (language.equals("java") && CommonUtil.hasEnableJavaPlugin()) {
                triggerPoint = JavaLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else if (language.equals("go") && CommonUtil.hasEnableGoPlugin()) {
                triggerPoint = GoLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && PluginInfoUtils.supportOhos()) {
                triggerPoint = CodeGenerationUtil.getOhCppTriggerPoint(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && CommonUtil.hasEnableCppPlugin()) {
                triggerPoint = CppLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else if (((PluginInfoUtils.supportCodeGenie() || PluginInfoUtils.supportArkTS())
                    && (language.equals("arkts")
                    || language.equals("typescript")
                    || language.equals("javascript")))) {
                triggerPoint = CodeGenerationUtil.getArkTSTriggerPoint(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            } else {
                // Fallback for any other language, and for a listed language whose plugin or
                // support check failed.
                triggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset,
                    proactivelyTrigger, functionSwitch);
            }
            // An empty Optional means the caret position is not a trigger point, and nothing
            // further happens.
            triggerPoint.ifPresent((point) -> {
                this.processBigModel(editor, point, proactivelyTrigger);
            });
        } catch (Exception e) {
            // Any exception ends the action and is logged by message only, without a stack trace.
            log.error(e.getMessage());
        }
    }

    /**
     * Passes the trigger point on with the third argument, refresh and whetherAccept all false and
     * the multi-line code mode; ProactivelyTriggerCodeRegeneration overrides this to re-request
     * from the stored result.
     */
    public void processBigModel(Editor editor, TriggerPoint triggerPoint,
                                boolean proactivelyTrigger) {
        boolean refresh = false;
        boolean whetherAccept = false;
        CodePromptEditorManager.getInstance().editorModified(editor, triggerPoint, false, refresh,
                proactivelyTrigger, whetherAccept, CodeModeEnum.MULTI_LINES.getType());
    }

    private static String findLanguage(PsiFile file) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, so locale-specific case
        // rules cannot change the key.
        return file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }
}
