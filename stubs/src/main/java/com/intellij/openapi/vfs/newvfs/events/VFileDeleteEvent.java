// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent: a file was deleted.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileDeleteEvent extends VFileEvent {
    private final VirtualFile file;

    public VFileDeleteEvent(Object requestor, VirtualFile file) {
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
