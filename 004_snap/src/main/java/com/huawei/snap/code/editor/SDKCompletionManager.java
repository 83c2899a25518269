/*
 * An application-level service that holds the latest completion result (inlay descriptions, target
 * editor and originating request) and draws it as editor inlays on demand. setCompletionInlay must
 * run before showInlay, which returns early while the editor or the inlay list is unset, or when
 * the caret has left the request's offset. showInlay reads the editor's request result from
 * EditorStatusService, may add a tips block showing completion counts and score, and then adds one
 * inlay per stored SpiritEditorInlay at the caret. The check flag is a separate boolean that the
 * lookup listeners and the contributor set and clear.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.SpiritEditorInlay;
import com.huawei.snap.code.completions.exception.OperationalException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDKCompletionManager class
 */
public final class SDKCompletionManager {
    private static final Logger log = LoggerFactory.getLogger(SDKCompletionManager.class);

    private List<SpiritEditorInlay> editorInlays;

    private Editor editor;

    private EditorRequest request;

    /**
     * Set to true when a lookup opens while code generation is not enabled, and cleared on
     * selection, cancel or other lookup changes; this class only stores it.
     */
    private boolean check = false;

    public static SDKCompletionManager getInstance() {
        return ApplicationManager.getApplication().getService(SDKCompletionManager.class);
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean getCheck() {
        return this.check;
    }

    /**
     * Replaces all three stored values together; the list reference is kept, so a later showInlay
     * draws whatever the list holds at that time.
     */
    public void setCompletionInlay(List<SpiritEditorInlay> editorInlays, Editor editor, EditorRequest request) {
        this.editorInlays = editorInlays;
        this.editor = editor;
        this.request = request;
    }

    /**
     * Updates only the editor and leaves the inlay list and the request from the last
     * setCompletionInlay in place.
     */
    public void SetTipsInlay(Editor editor) {
        this.editor = editor;
    }

    public void showInlay() {
        try {
            // With no stored completion there is nothing to draw, so the call does nothing.
            if (this.editor == null || this.editorInlays == null) {
                return;
            }
            int triggerOffset = this.request.getOffset();
            int nowOffset = this.editor.getCaretModel().getOffset();
            // If the user typed or moved after the request (for example, request offset 120 and
            // caret at 121), the stored suggestions do not fit this position and nothing is drawn.
            if (nowOffset != triggerOffset) {
                return;
            }

            Inlay<PromptInlayRenderer> editorInlay = null;
            InlayModel inlayModel = this.editor.getInlayModel();
            // The index goes to the InlayUtils property builders: 0 for the tips block and 1
            // upward for the completions, in list order.
            int index = 0;
            Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(this.editor);
            if (requestResult.isPresent()) {
                EditorRequestResult editorRequestResult = requestResult.get();
                int countSize = editorRequestResult.getCompletionSize();
                // The stored count is zero-based, so adding one gives a one-based choice for the
                // tips renderer; count 0 with size 3 becomes choice 1 of 3.
                int chooseCount = editorRequestResult.getCompletionCount() + 1;
                String score = editorRequestResult.getScore();
                ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer =
                        new ShowAllTipsPromptInlayRenderer(countSize, chooseCount, score, this.editor, false, "");
                // Anchors the tips to the line that holds the character just before the caret.
                int beforeOffset = this.editor.getCaretModel().getOffset() - 1;
                int renderLineNumber = this.editor.getDocument().getLineNumber(beforeOffset);
                // proactively triggered completions put the tips above the previous line
                if (editorRequestResult.getRequest().getProactivelyTrigger() && renderLineNumber > 0) {
                    beforeOffset = this.editor.getDocument().getLineStartOffset(renderLineNumber - 1);
                }

                // The tips block is added only when the toolbar switch setting equals the disable
                // value. Otherwise index 0 goes unused and only completion inlays are drawn.
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                    editorInlay = inlayModel.addBlockElement(beforeOffset, InlayUtils.createBlockProperties(index), tipsPromptInlayRenderer);

                    // addBlockElement can return null; in that case the renderer is left without
                    // an inlay reference.
                    if (editorInlay != null) {
                        tipsPromptInlayRenderer.setInlay(editorInlay);
                    }

                }

                index = 1;
                for (SpiritEditorInlay inlay : this.editorInlays) {
                    // The offset is read again for each inlay, and newOffset - 1 is simply the
                    // current caret offset, so every completion inlay anchors at the caret.
                    int newOffset = this.editor.getCaretModel().getOffset() + 1;
                    DefaultPromptInlayRenderer renderer = new DefaultPromptInlayRenderer(request, inlay.getType(), inlay.getLines());
                    // Each inlay's type picks the InlayModel method: inline at the caret, a block
                    // tied to that offset, or after the end of its line. Any other type throws,
                    // the catch below logs it, and inlays already added stay in place.
                    switch (inlay.getType()) {
                        case INLINE:
                            editorInlay = inlayModel.addInlineElement(
                                    newOffset - 1, InlayUtils.createInlineProperties(index), renderer);
                            break;
                        case BLOCK:
                            editorInlay = inlayModel.addBlockElement(
                                    newOffset - 1, InlayUtils.createBlockProperties(index), renderer);
                            break;
                        case AFTER_LINE_END:
                            editorInlay = inlayModel.addAfterLineEndElement(
                                    newOffset - 1, InlayUtils.createAfterLineEndProperties(index), renderer);
                            break;
                        default:
                            throw new OperationalException("not support inlay type");
                    }

                    if (editorInlay != null) {
                        renderer.setInlay(editorInlay);
                    }
                    index++;
                }
            }
        } catch (Exception e) {
            // Any failure is logged rather than rethrown, so callers such as the lookup listener's
            // scheduled task carry on normally.
            log.error("show inlay failed: ", e);
        }
    }
}
