// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent: a file was created.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
    private final VirtualFile parent;
    private final String childName;

    public VFileCreateEvent(Object requestor, VirtualFile parent, String childName) {
        super(requestor);
        this.parent = parent;
        this.childName = childName;
    }

    @Override
    public VirtualFile getFile() {
        return parent.findChild(childName);
    }

    @Override
    public String getPath() {
        return parent.getPath() + "/" + childName;
    }
}
