// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScope: a set of files to search.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VfsUtilCore;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class GlobalSearchScope {
    private final Project project;

    private GlobalSearchScope(Project project) {
        this.project = project;
    }

    public static GlobalSearchScope projectScope(Project project) {
        return new GlobalSearchScope(project);
    }

    public Project getProject() {
        return project;
    }

    public boolean contains(VirtualFile file) {
        // Counts every file under the base folder, excluded ones too.
        return com.intellij.openapi.vfs.VfsUtilCore.isAncestor(project.getBaseDir(), file, false);
    }
}
