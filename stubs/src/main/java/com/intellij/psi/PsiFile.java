// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFile: a file element.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiFileSystemItem {
    VirtualFile getVirtualFile();

    FileViewProvider getViewProvider();

    FileType getFileType();

    @Override
    String getText();
}
