// Stand-in internals for the IntelliJ Platform: the PSI element of a folder.
package com.huawei.stubs.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

/** A folder element: its name, its folder on disk and its parent folder. */
public final class PlainPsiDirectory implements PsiDirectory {
    private final Project project;
    private final VirtualFile folder;

    public PlainPsiDirectory(Project project, VirtualFile folder) {
        this.project = project;
        this.folder = folder;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Override
    public PsiElement getParent() {
        VirtualFile parent = folder.getParent();
        return parent == null ? null : PsiManager.getInstance(project).findDirectory(parent);
    }

    @Override
    public TextRange getTextRange() {
        return null;
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return folder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlainPsiDirectory && ((PlainPsiDirectory) o).folder.equals(folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }

    @Override
    public String toString() {
        return "PsiDirectory:" + folder.getPath();
    }
}
