/*
 * Pairs one merged code action with the statistics of a batch fix, and returns them either as the
 * text edits of a single document or as JSON. getEdit gives back edits only when the action's
 * workspace edit holds exactly one document. getJsonObject turns the action and the fixed actions
 * in the statistics into a small serialisable holder. Both fall back to empty results when a part
 * is missing.
 */
package com.huawei.fixbot.common.batch;

import com.google.gson.Gson;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.TextEdit;

public class BatchFixResult {
    CodeAction action = null;

    BatchFixStat stat = null;

    public BatchFixResult() {}

    public BatchFixResult(CodeAction action, BatchFixStat stat) {
        this.action = action;
        this.stat = stat;
    }

    public List<TextEdit> getEdit() {
        if (action == null || action.getEdit() == null || action.getEdit().getChanges() == null) {
            return Collections.emptyList();
        }
        Map<String, List<TextEdit>> changes = action.getEdit().getChanges();
        // With exactly one entry, the loop returns that entry's edits on its first pass. A map
        // with two or more documents falls through to the empty list, because no single document
        // can be picked.
        if (changes.size() == 1) {
            // noinspection LoopStatementThatDoesntLoop
            for (Map.Entry<String, List<TextEdit>> entry : changes.entrySet()) {
                return entry.getValue();
            }
        }
        return Collections.emptyList();
    }

    public String getJsonRepresentation() {
        Gson gson = GsonUtil.getGson();
        return gson.toJson(getJsonObject());
    }

    public BatchResultJson getJsonObject() {
        // A result built with the no-argument constructor, as after a failed batch fix, serialises
        // as a holder whose fields are unset.
        if (stat == null || action == null) {
            return new BatchResultJson();
        }
        return new BatchResultJson(action, stat.getFixedCodeActions());
    }

    public static class BatchResultJson {
        CodeAction action;

        List<CodeAction> fixedActions;

        public BatchResultJson() {}

        public BatchResultJson(CodeAction action, List<CodeAction> fixedActions) {
            this.action = action;
            this.fixedActions = fixedActions;
        }
    }

    public BatchFixStat getStats() {
        return stat;
    }

    public CodeAction getAction() {
        return action;
    }

    public void setAction(CodeAction action) {
        this.action = action;
    }

    public void setStat(BatchFixStat stat) {
        this.stat = stat;
    }
}
