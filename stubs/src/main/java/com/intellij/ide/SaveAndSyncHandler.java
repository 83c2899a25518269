// Stand-in for the IntelliJ Platform's com.intellij.ide.SaveAndSyncHandler: saves documents and reloads changed files.
package com.intellij.ide;

import com.intellij.openapi.fileEditor.FileDocumentManager;

public class SaveAndSyncHandler {
    private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();

    public static SaveAndSyncHandler getInstance() {
        return INSTANCE;
    }

    public void refreshOpenFiles() {
        // open documents are read from disk when first asked for; nothing is cached beyond them
    }
}
