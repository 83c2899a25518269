/*
 * Collects LinterResult entries in one mutable list and turns them into lsp4j form: all
 * diagnostics of all results in one flat list, or one CodeAction per result.
 */
package com.huawei.fixbot.common.Linter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;

public class LinterResponse {
    private List<LinterResult> result;

    public LinterResponse() {
        result = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, so a caller who adds to it changes this response.
     */
    public List<LinterResult> getResult() {
        return result;
    }

    /**
     * Concatenates the diagnostics of each result in result order. For example, results holding 2
     * and 3 diagnostics give a list of 5.
     */
    public List<Diagnostic> getAllDiagnostics() {
        List<Diagnostic> res = new ArrayList<>();
        for (LinterResult lr : result) {
            List<Diagnostic> diags = lr.getLsp4jDiagnostics();
            res.addAll(diags);
        }
        return res;
    }

    /**
     * Adds one CodeAction per result, including results without diagnostics. Each call builds new
     * CodeAction objects.
     */
    public List<CodeAction> getAllCodeActions() {
        List<CodeAction> res = new ArrayList<>();
        for (LinterResult lr : result) {
            CodeAction codeAction = lr.getLsp4jCodeAction();
            res.add(codeAction);
        }
        return res;
    }

    public boolean isEmpty() {
        return result.isEmpty();
    }

    public void addAll(List<LinterResult> linterResults) {
        result.addAll(linterResults);
    }

    public void clear() {
        result.clear();
    }
}
