package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per editor: the request being processed, the result (solutions) now shown, and the last result
 * shown, kept after the inlays are gone so telemetry can still name the other solutions.
 */
public class EditorStatusService {
    private final Map<Editor, EditorRequest> processingRequests = new WeakHashMap<>();

    private final Map<Editor, EditorRequestResult> requestResults = new WeakHashMap<>();

    private final Map<Editor, EditorRequestResult> lastRequestResults = new WeakHashMap<>();

    @NotNull
    public static EditorStatusService getInstance() {
        return ApplicationManager.getApplication().getService(EditorStatusService.class);
    }

    public synchronized Optional<EditorRequestResult> getRequestResult(@NotNull Editor editor) {
        return Optional.ofNullable(requestResults.get(editor));
    }

    public synchronized Optional<EditorRequestResult> getLastRequestResult(@NotNull Editor editor) {
        return Optional.ofNullable(lastRequestResults.get(editor));
    }

    public synchronized Optional<EditorRequest> getProcessingRequest(@NotNull Editor editor) {
        return Optional.ofNullable(processingRequests.get(editor));
    }

    /**
     * The new request replaces the one in progress, which is cancelled.
     */
    public synchronized void storeProcessingRequest(@NotNull Editor editor, @NotNull EditorRequest request) {
        EditorRequest previous = processingRequests.put(editor, request);
        if (previous != null && previous != request && !previous.isCancelled()) {
            previous.cancel();
        }
    }

    /**
     * Stores the solutions of the request in progress. A refresh (regeneration) adds them to the
     * solutions already shown; otherwise they replace them.
     *
     * @return false when the request is cancelled or no longer the one in progress
     */
    public synchronized boolean storeRequestResult(@NotNull Editor editor, @NotNull EditorRequest request,
                                                   List<ReformatCompletion> completions, boolean refresh) {
        EditorRequest processing = processingRequests.get(editor);
        if (request.isCancelled() || processing == null || !processing.equalsRequest(request)) {
            return false;
        }
        EditorRequestResult result = requestResults.get(editor);
        if (result == null || !result.getRequest().equalsRequest(request)) {
            result = new EditorRequestResult(request);
            if (refresh) {
                result.addSolutions(completions);
            } else {
                result.setSolutions(completions);
            }
        } else {
            result.updateSolutions(editor, completions);
        }
        putResult(editor, result);
        return true;
    }

    /**
     * Stores solutions taken from the cache: the request counts as the one in progress.
     */
    public synchronized void updateCacheRequestResult(@NotNull Editor editor, @NotNull EditorRequest request,
                                                      List<ReformatCompletion> completions) {
        storeProcessingRequest(editor, request);
        EditorRequestResult result = new EditorRequestResult(request);
        result.setSolutions(completions);
        putResult(editor, result);
    }

    /**
     * Cancels the editor's request in progress and forgets the shown solutions (the last result
     * stays).
     */
    public synchronized void cancelRequest(@Nullable Editor editor) {
        if (editor == null) {
            return;
        }
        EditorRequest request = processingRequests.remove(editor);
        if (request != null && !request.isCancelled()) {
            request.cancel();
        }
        requestResults.remove(editor);
    }

    private void putResult(Editor editor, EditorRequestResult result) {
        requestResults.put(editor, result);
        lastRequestResults.put(editor, result);
    }
}
