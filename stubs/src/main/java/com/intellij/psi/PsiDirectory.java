// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDirectory: a folder element.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
    /** The folder on disk (null for an element without one). */
    default com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
        return null;
    }
}
