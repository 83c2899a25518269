// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent: a file's name or other property changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final VirtualFile file;
    private final String propertyName;
    private final String oldPath;
    private final String newPath;

    /**
     * Takes old and new paths rather than property values, while the platform's event carries
     * oldValue and newValue.
     */
    public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName, String oldPath, String newPath) {
        super(requestor);
        this.file = file;
        this.propertyName = propertyName;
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

    public String getPropertyName() {
        return propertyName;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }
}
