// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent: a file was moved.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileMoveEvent extends VFileEvent {
    private final VirtualFile file;
    private final String oldPath;
    private final String newPath;

    /**
     * Takes both paths as text, while the platform's event takes the new parent folder.
     */
    public VFileMoveEvent(Object requestor, VirtualFile file, String oldPath, String newPath) {
        super(requestor);
        this.file = file;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return newPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }
}
