/*
 * Maps a file to a language by matching its file type name exactly, case included, against the
 * constant names, returning UNSUPPORT when none match.
 */
package com.huawei.snap.code.editor.lang;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public enum CodeSpiritLanguage {
    JAVA, PYTHON,
    UNSUPPORT;

    @NotNull
    public static CodeSpiritLanguage of(VirtualFile virtualFile) {
        String name = virtualFile.getFileType().getName();
        for (CodeSpiritLanguage language : CodeSpiritLanguage.values()) {
            if (language.name().equals(name)) {
                return language;
            }
        }
        return UNSUPPORT;
    }
}
