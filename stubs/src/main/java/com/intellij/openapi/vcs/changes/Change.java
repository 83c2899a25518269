// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.Change: a changed file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vfs.VirtualFile;

public class Change {
    private final VirtualFile file;
    private final String status;

    /**
     * Built from a file and status text; the platform's Change is built from before and after
     * content revisions.
     */
    public Change(VirtualFile file, String status) {
        this.file = file;
        this.status = status;
    }

    public VirtualFile getVirtualFile() {
        return file;
    }

    /**
     * This is a plain string here, while the platform's getStatus returns a FileStatus.
     */
    public String getStatus() {
        return status;
    }
}
