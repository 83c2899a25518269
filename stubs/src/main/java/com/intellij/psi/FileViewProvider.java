// Stand-in for the IntelliJ Platform's com.intellij.psi.FileViewProvider: the document and file behind a PSI file.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
    Document getDocument();

    VirtualFile getVirtualFile();
}
