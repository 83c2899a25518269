// Stand-in for the IntelliJ Platform's com.intellij.openapi.ide.CopyPasteManager: the clipboard.
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    private volatile Transferable contents;

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    /** Puts contents on the system clipboard, or keeps them here when there is none. */
    public void setContents(Transferable content) {
        contents = content;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
            } catch (IllegalStateException e) {
                // clipboard busy: the contents stay here
            }
        }
    }

    public Transferable getContents() {
        return contents;
    }
}
