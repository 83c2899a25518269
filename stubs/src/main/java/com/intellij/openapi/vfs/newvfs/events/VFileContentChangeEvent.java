// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent: a file's content changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
    private final VirtualFile file;

    /**
     * Keeps no old or new stamps or lengths, unlike the platform's event.
     */
    public VFileContentChangeEvent(Object requestor, VirtualFile file) {
        super(requestor);
        this.file = file;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }
}
