package com.huawei.snap.code.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLanguageSupport {
    private static final Logger log = LoggerFactory.getLogger(DefaultLanguageSupport.class);
    private static final String NEWLINE = "\n";

    public static DefaultLanguageSupport getInstance() {
        // One application-level service instance, shared by all projects.
        return ApplicationManager.getApplication().getService(DefaultLanguageSupport.class);
    }

    /**
     * can trigger
     * @param editor ide editor
     * @param preLineEndOffset line end offset
     * @param newLineOffset new line offset
     * @param proactivelyTrigger enter trigger
     * @param newlineSwitch new line completion switch
     * @return optional trigger point
     */
    public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset,
                                             boolean proactivelyTrigger, String newlineSwitch) {
        // Wrapped in a read action because the document and PSI are read off the event dispatch
        // thread as well.
        return ReadAction.compute(() -> canTriggerDefault(editor, preLineEndOffset, newLineOffset, proactivelyTrigger,
                newlineSwitch));
    }

    /**
     * can default trigger
     * @param editor ide editor
     * @param preLineEndOffset  line end offset
     * @param newLineOffset new line offset
     * @param proactivelyTrigger enter trigger
     * @param newlineSwitch new line completion switch
     * @return optional trigger point
     */
    public Optional<TriggerPoint> canTriggerDefault(Editor editor, int preLineEndOffset, int newLineOffset,
                                                    boolean proactivelyTrigger, String newlineSwitch) {
        log.info("DefaultLanguageSupport canTrigger");
        if (editor.getProject() == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }
        // The text is split at the selection end, not at newLineOffset. With no selection, this is
        // the caret offset.
        int offset = editor.getSelectionModel().getSelectionEnd();
        String aboveText = editor.getDocument().getText().substring(0, offset);
        String followingText = editor.getDocument().getText().substring(offset);
        String mode = "rawtext";

        // manual execute add newline
        if (!proactivelyTrigger) {
            // Manual triggers get a newline appended, so the model continues on a new line.
            aboveText += NEWLINE;
        }

        // verify if switch is open
        if (newlineSwitch.equals(CommonSwitchEnum.disable.value)) {
            return Optional.empty();
        }
        // The trigger point starts just past newLineOffset. For example, newLineOffset 9 gives 10.
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText,
                followingText, "",
                "", "",
                "", mode));
    }
}
