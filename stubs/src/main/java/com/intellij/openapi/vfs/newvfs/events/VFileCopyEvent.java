// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent: a file was copied.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCopyEvent extends VFileEvent {
    private final VirtualFile file;
    private final VirtualFile newParent;
    private final String newChildName;

    public VFileCopyEvent(Object requestor, VirtualFile file, VirtualFile newParent, String newChildName) {
        super(requestor);
        this.file = file;
        this.newParent = newParent;
        this.newChildName = newChildName;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return newParent.getPath() + "/" + newChildName;
    }

    public String getNewChildName() {
        return newChildName;
    }
}
