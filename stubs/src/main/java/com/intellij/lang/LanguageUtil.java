// Stand-in for the IntelliJ Platform's com.intellij.lang.LanguageUtil: the language of a file.
package com.intellij.lang;

import com.huawei.stubs.ide.FileKinds;
import com.intellij.openapi.vfs.VirtualFile;

public final class LanguageUtil {
    private LanguageUtil() {
    }

    public static Language getFileLanguage(VirtualFile file) {
        return file == null ? null : FileKinds.language(file.getName());
    }
}
