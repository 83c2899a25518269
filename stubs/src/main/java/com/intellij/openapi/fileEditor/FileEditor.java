// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditor: an editor of one file.
package com.intellij.openapi.fileEditor;

import javax.swing.JComponent;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor {
    VirtualFile getFile();

    JComponent getComponent();
}
