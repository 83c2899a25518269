// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileManager: finds files by URL.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;

public class VirtualFileManager {
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /** A file:// URL (or a plain path) to its file. */
    public VirtualFile findFileByUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        return LocalFileSystem.getInstance().findFileByPath(path);
    }

    public void refreshWithoutFileWatcher(boolean asynchronous) {
        LocalFileSystem.getInstance().refresh(asynchronous);
    }

    public void asyncRefresh(Runnable postAction) {
        // The scan runs on the calling thread before this returns, and only postAction is
        // deferred.
        LocalFileSystem.getInstance().refresh(true);
        if (postAction != null) {
            com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(postAction);
        }
    }
}
