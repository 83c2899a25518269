// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl: the highlights of a document (no analysers run here: only those a host reports through addHighlight).
package com.intellij.codeInsight.daemon.impl;

import java.util.ArrayList;
import java.util.List;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class DaemonCodeAnalyzerImpl {
    private DaemonCodeAnalyzerImpl() {
    }

    private static final java.util.Map<Document, List<HighlightInfo>> HIGHLIGHTS =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** A problem found in the document (all count as at least a weak warning). */
    public static void addHighlight(Document document, HighlightInfo info) {
        HIGHLIGHTS.computeIfAbsent(document, key -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(info);
    }

    public static List<HighlightInfo> getHighlights(Document document, HighlightSeverity minSeverity, Project project) {
        return new ArrayList<>(HIGHLIGHTS.getOrDefault(document, List.of()));
    }
}
