// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiManager: the PSI files of a project.
package com.intellij.psi;

import com.huawei.stubs.ide.PlainPsiFile;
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
        return document == null ? null : new PlainPsiFile(project, file, document);
    }
}
