package com.huawei.codeelf.common.context;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * Problems the IDE found in a document, for the chat context.
 */
public class ProblemsContextUtil {
    private ProblemsContextUtil() {
    }

    /**
     * Errors and warnings highlighted in a document.
     *
     * @param project project
     * @param document document
     * @return highlights of warning severity or worse
     */
    public static List<HighlightInfo> getProblems(Project project, Document document) {
        return DaemonCodeAnalyzerImpl.getHighlights(document, HighlightSeverity.WARNING, project);
    }
}
