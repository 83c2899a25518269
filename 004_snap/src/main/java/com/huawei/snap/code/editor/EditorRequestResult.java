/*
 * Holds the completion candidates for one editor request and an index to the one now shown.
 * setSolutions and addSolutions replace the list. updateSolutions swaps in a new list but keeps
 * the index on the same request id. The previous and next methods cycle the index and, on each
 * move, tell the project's CacheService which answer is current, then copy the cache's last inlay
 * string into CodeGenerationDottingUtil. Methods that change the list or index are synchronized,
 * but the plain getters read without the lock.
 */
package com.huawei.snap.code.editor;

import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.action.ProactivelyTriggerCodeRegeneration;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

@Data
public class EditorRequestResult {
    private final EditorRequest request;

    /**
     * Snapshot taken by setSolutions and addSolutions; updateSolutions leaves it unchanged, so it
     * can differ from completions.
     */
    private List<ReformatCompletion> originCompletions;

    private List<ReformatCompletion> completions;

    /**
     * Position in completions of the solution now shown; each cycling method leaves it in the
     * range 0 to size - 1.
     */
    private int index;

    /**
     * Static, so it is shared by every instance; the previous and next methods write the size of
     * the list they last cycled.
     */
    private static int sizeCount = 1;

    /**
     * Volatile, so a value written by one thread is seen by others without taking this object's
     * lock.
     */
    private volatile boolean finishSolution;


    public List<ReformatCompletion> getCompletions() {
        return completions;
    }

    public EditorRequest getRequest() {
        return request;
    }

    public EditorRequestResult(@NotNull EditorRequest request) {
        this.request = request;
    }

    public synchronized void setSolutions(List<ReformatCompletion> completions) {
        this.index = 0;
        this.completions = completions;
        this.originCompletions = completions;
    }

    /**
     * Keeps the cursor on the same answer across a refresh. For example, with current id "b" in
     * [a,b,c], a new list [c,b] gives index 1.
     */
    public synchronized void updateSolutions(@NotNull Editor editor, List<ReformatCompletion> completions) {
        if (this.completions == null) {
            this.setSolutions(completions);
            return;
        }
        String currentCompletionRequestId = this.completions.get(index).getRequestId();
        // Falls back to the last entry when the current id is absent from the new list.
        index = completions.size() - 1;
        for (int i = 0; i < completions.size(); i++) {
            if (currentCompletionRequestId.equals(completions.get(i).getRequestId())) {
                index = i;
                break;
            }
        }
        // The cache is told only when the cursor lands on a different answer than before.
        if (!currentCompletionRequestId.equals(completions.get(index).getRequestId())) {
            currentCompletionRequestId = completions.get(index).getRequestId();
            CacheService.getInstance(editor.getProject()).updateLastCacheByAnswerId(editor, currentCompletionRequestId);
        }
        this.completions = completions;
    }

    public synchronized void addSolutions(List<ReformatCompletion> completions) {

        if (CollectionUtils.isEmpty(completions)) {
            return;
        }

        // Start from the proactively triggered request's solutions and fill up to five
        EditorRequestResult editorRequestResult = ProactivelyTriggerCodeRegeneration.getEditorRequestResult();
        // Copied into a new list, so adding entries never changes the proactive result's own list.
        List<ReformatCompletion> reformatCompletionList = new ArrayList<>(
                editorRequestResult != null ? editorRequestResult.completions : Collections.emptyList());

        int i = 0;
        // Caps the total at five. For example, 3 proactive solutions plus 4 new ones gives 3 + 2 =
        // 5.
        while (reformatCompletionList.size() < 5 && completions.size() > i) {
            reformatCompletionList.add(completions.get(i++));
        }

        // The cursor is placed on the last entry added.
        this.index = reformatCompletionList.size() - 1;
        this.completions = reformatCompletionList;
        this.originCompletions = this.completions;
    }

    public boolean hasPrevSolution() {
        // Needs at least two entries, so cycling has somewhere else to go.
        return !CollectionUtils.isEmpty(completions) && completions.size() > 1;
    }

    public synchronized ReformatCompletion getPrevSolution(Editor editor) {
        int size = completions.size();
        if (size <= 0) {
            return null;
        }
        // Wraps backwards. For size 3, index 0 becomes 2 and index 2 becomes 1.
        index = index <= 0 ? (size - 1) : ((index - 1) % (size));
        sizeCount = size;

        ReformatCompletion reformatCompletion = completions.get(index);
        // The cache must be updated before its last inlay string is read on the next line, or the
        // dotting util would get the old answer's text.
        CacheService.getInstance(editor.getProject()).updateLastCacheByAnswerId(editor, reformatCompletion.getRequestId());
        CodeGenerationDottingUtil.setLastInlayString(
                CacheService.getInstance(editor.getProject()).getLastInlayString());
        return reformatCompletion;
    }

    public boolean hasNextSolution() {
        return !CollectionUtils.isEmpty(completions) && completions.size() > 1;
    }

    public synchronized ReformatCompletion getNextSolution(Editor editor) {
        int size = completions.size();
        if (!this.hasNextSolution()) {
            return null;
        }
        // Wraps forwards. For size 3, index 2 becomes 0.
        index = (index + 1) % (size);
        sizeCount = size;

        ReformatCompletion reformatCompletion = completions.get(index);
        CacheService.getInstance(editor.getProject()).updateLastCacheByAnswerId(editor, reformatCompletion.getRequestId());
        CodeGenerationDottingUtil.setLastInlayString(
                CacheService.getInstance(editor.getProject()).getLastInlayString());
        return reformatCompletion;
    }

    /**
     * Returns the current index, not a count of completions.
     */
    public Integer getCompletionCount() {
        return this.index;
    }

    /**
     * Returns null rather than 0 when the list is empty.
     */
    public Integer getCompletionSize() {
        int size = completions.size();
        if (size <= 0) {
            return null;
        }
        return size;
    }


    public ReformatCompletion getCurrentSolution() {
        int size = completions.size();
        if (size <= 0) {
            return null;
        }
        return completions.get(index);
    }


    public String getScore() {
        return this.completions.get(index).getScore();
    }

    /**
     * Moves the cursor back to the first solution without changing the list.
     */
    public void setNumberZero() {
        this.index = 0;
    }
}
