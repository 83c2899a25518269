// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiManager: the PSI files of a project.
package com.intellij.psi;

import com.huawei.stubs.ide.PlainPsiDirectory;
import com.huawei.stubs.ide.PlainPsiFile;
import com.huawei.stubs.ide.SyntaxPsiFile;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
    private final Project project;

    private PsiManager(Project project) {
        this.project = project;
    }

    public static PsiManager getInstance(Project project) {
        return new PsiManager(project);
    }

    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory()) {
            return null;
        }
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) {
            return null;
        }
        // Java and Python files get a syntax tree of their declarations; other files are words and spaces
        return SyntaxPsiFile.hasSyntax(file.getName()) ? new SyntaxPsiFile(project, file, document)
            : new PlainPsiFile(project, file, document);
    }

    public PsiDirectory findDirectory(VirtualFile file) {
        return file == null || !file.isDirectory() ? null : new PlainPsiDirectory(project, file);
    }
}
