// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileWrapper: a chosen file that may not exist yet.
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFileWrapper {
    private final File file;

    public VirtualFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public VirtualFile getVirtualFile() {
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }
}
