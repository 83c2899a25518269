// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl: the highlights of a document (no analysers run here: none).
package com.intellij.codeInsight.daemon.impl;

import java.util.ArrayList;
import java.util.List;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class DaemonCodeAnalyzerImpl {
    private DaemonCodeAnalyzerImpl() {
    }

    public static List<HighlightInfo> getHighlights(Document document, HighlightSeverity minSeverity, Project project) {
        return new ArrayList<>();
    }
}
