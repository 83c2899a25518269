// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileVisitor: visits a file tree.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
    protected VirtualFileVisitor() {
    }

    public boolean visitFile(VirtualFile file) {
        return true;
    }
}
