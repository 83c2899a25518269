// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.LocalFileSystem: the local file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Path p = Paths.get(path);
        return Files.exists(p) ? VirtualFile.of(p) : null;
    }

    public VirtualFile findFileByIoFile(File file) {
        return file == null ? null : findFileByPath(file.getPath());
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByIoFile(file);
    }

    public void refresh(boolean asynchronous) {
        // files are read from disk on every access
    }
}
