// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileSaverDialog: a dialog choosing a file to save.
package com.intellij.openapi.fileChooser;

import java.nio.file.Path;

import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
    VirtualFileWrapper save(String fileName);

    VirtualFileWrapper save(Path baseDir, String fileName);
}
