// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl: the highlights of a document: those a host reports through addHighlight and, for a Java file, the JDK compiler's errors.
package com.intellij.codeInsight.daemon.impl;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.util.JavacTask;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class DaemonCodeAnalyzerImpl {
    private DaemonCodeAnalyzerImpl() {
    }

    private static final java.util.Map<Document, List<HighlightInfo>> HIGHLIGHTS =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** A problem found in the document (all count as at least a weak warning). */
    public static void addHighlight(Document document, HighlightInfo info) {
        HIGHLIGHTS.computeIfAbsent(document, key -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(info);
    }

    /**
     * Here minSeverity is ignored and every stored highlight is returned, whereas the platform
     * keeps only those at or above it. Highlights come from addHighlight, not from highlighting
     * passes, and for a file with the java extension the JDK compiler's errors are added on every
     * call.
     */
    public static List<HighlightInfo> getHighlights(Document document, HighlightSeverity minSeverity, Project project) {
        List<HighlightInfo> result = new ArrayList<>(HIGHLIGHTS.getOrDefault(document, List.of()));
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file != null && "java".equals(file.getExtension())) {
            result.addAll(compileErrors(document.getText(), file.getName(), project));
        }
        return result;
    }

    /** The errors the JDK's compiler finds in a Java file's text (other classes looked up under the project folder). */
    private static List<HighlightInfo> compileErrors(String text, String name, Project project) {
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + name), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return text;
            }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        List<String> options = project == null ? List.of("-proc:none")
            : List.of("-proc:none", "-implicit:none", "-sourcepath", project.getBasePath());
        List<HighlightInfo> errors = new ArrayList<>();
        try {
            ((JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, options, null,
                List.of(source))).analyze();
        } catch (IOException e) {
            return errors;
        }
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            if (d.getKind() == Diagnostic.Kind.ERROR && d.getSource() == source && d.getStartPosition() >= 0) {
                int start = (int) d.getStartPosition();
                errors.add(new HighlightInfo(start, Math.max(start + 1, (int) d.getEndPosition()), d.getMessage(Locale.ROOT)));
            }
        }
        return errors;
    }
}
