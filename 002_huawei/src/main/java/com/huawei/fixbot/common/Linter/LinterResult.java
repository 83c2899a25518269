/*
 * Holds one linter finding (its simple diagnostics, a workspace edit, a file name, a kind and a
 * title) and converts it to lsp4j Diagnostic and CodeAction objects. getLsp4jCodeAction builds its
 * diagnostics through getLsp4jDiagnostics, so the action carries the same diagnostics that are
 * reported on their own. toString writes the object as JSON through the shared Gson instance from
 * GsonUtil.
 */
package com.huawei.fixbot.common.Linter;

import com.google.gson.Gson;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.WorkspaceEdit;

public class LinterResult {
    private List<SimpleDiagnostic> diagnostics;
    private WorkspaceEdit edit;
    private String filename;
    private String kind;
    private String title;

    public LinterResult(
        List<SimpleDiagnostic> diagnostics,
        WorkspaceEdit edit, String filename,
        String kind, String title) {
        this.diagnostics = diagnostics;
        this.edit = edit;
        this.filename = filename;
        this.kind = kind;
        this.title = title;
    }

    public List<SimpleDiagnostic> getDiagnostics() {
        return diagnostics;
    }

    /**
     * Builds a new list on every call, converting each SimpleDiagnostic in order through
     * toDiagnostic.
     */
    public List<Diagnostic> getLsp4jDiagnostics() {
        List<Diagnostic> res = new ArrayList<>();
        for (SimpleDiagnostic diagnostic : diagnostics) {
            res.add(diagnostic.toDiagnostic());
        }
        return res;
    }

    public CodeAction getLsp4jCodeAction() {
        CodeAction res = new CodeAction();
        res.setTitle(title);
        // The kind and title strings are passed through unchanged from the constructor arguments.
        res.setKind(kind);
        res.setDiagnostics(getLsp4jDiagnostics());
        res.setEdit(edit);
        return res;
    }

    public WorkspaceEdit getEdit() {
        return edit;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // The output includes the fields that the shared Gson instance is set up to serialize.
        Gson gson = GsonUtil.getGson();
        return gson.toJson(this);
    }
}
