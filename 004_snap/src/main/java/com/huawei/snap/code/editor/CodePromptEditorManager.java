/*
 * Application-wide contract for managing model completions in editors. It decides whether an
 * editor is eligible, reacts to edits by requesting completions, draws them as inlays, and accepts
 * or removes them. getInstance resolves the single registered implementation, and extending
 * Disposable ties its cleanup to the platform lifecycle.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器中代码补全的管理：请求、展示inlay、采纳、清除
 */
public interface CodePromptEditorManager extends Disposable {
    /**
     * Application service, one instance for all editors.
     */
    @NotNull
    static CodePromptEditorManager getInstance() {
        return ApplicationManager.getApplication().getService(CodePromptEditorManager.class);
    }

    boolean isAvailable(@NotNull Editor editor);

    long countCompletionInlays(@NotNull Editor editor, @NotNull TextRange searchRange);

    void applyCompletion(@NotNull Project project, @NotNull Editor editor);

    /**
     * clearProcessingRequest chooses whether the request still in progress is dropped as well;
     * SpiritCompletionService.closeInlayTip passes false to keep it.
     */
    void disposeInlays(@NotNull Editor editor, boolean clearProcessingRequest);

    /**
     * point, force, refresh, proactivelyTrigger, whetherAccept and triggerType describe how the
     * edit happened, so the implementation can decide whether and how to request a new completion.
     */
    void editorModified(@NotNull Editor editor, TriggerPoint point, boolean force, boolean refresh,
                        boolean proactivelyTrigger, boolean whetherAccept, String triggerType);

    void insertInlays(@NotNull ReformatCompletion completion, @NotNull EditorRequest request, @NotNull Editor editor,
                      boolean disposeExistingInlays, boolean showKeyTips, boolean needToShowNext, boolean refresh);

    void insertInlaysNew(@NotNull EditorRequest request, @NotNull Editor editor, boolean disposeExistingInlays,
                         boolean showKeyTips, boolean whetherAccept);

    /**
     * Returns the renderers, such as DefaultPromptInlayRenderer, of the completion inlays between
     * the two offsets; the result is never null.
     */
    @NotNull
    List<PromptInlayRenderer> collectInlays(@NotNull Editor editor, int startOffset, int endOffset);

    /**
     * When this returns true, EditorDocumentListener skips reporting whether typing followed the
     * shown completion.
     */
    boolean isIgnoredKeyboardEvent(@NotNull Editor editor);
}
