// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypeManager: file types by file name.
package com.intellij.openapi.fileTypes;

import com.huawei.stubs.ide.FileKinds;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByFileName(String fileName) {
        return FileKinds.fileType(fileName);
    }
}
