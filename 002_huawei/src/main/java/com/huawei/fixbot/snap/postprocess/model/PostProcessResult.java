package com.huawei.fixbot.snap.postprocess.model;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.TextEdit;

/**
 * Result of post-processing generated code: the diagnostics found in the target snippet and the one
 * edit that applies all their fixes.
 */
public class PostProcessResult {
    private List<Diagnostic> diagnostics;
    private TextEdit textEdit;

    public PostProcessResult(List<Diagnostic> diagnostics, TextEdit textEdit) {
        this.diagnostics = diagnostics;
        this.textEdit = textEdit;
    }

    public List<Diagnostic> getDiagnostics() {
        return this.diagnostics;
    }

    public void setDiagnostics(List<Diagnostic> diagnostics) {
        this.diagnostics = diagnostics;
    }

    public TextEdit getTextEdit() {
        return this.textEdit;
    }

    public void setTextEdit(TextEdit textEdit) {
        this.textEdit = textEdit;
    }
}
