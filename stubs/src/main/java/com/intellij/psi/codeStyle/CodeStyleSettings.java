// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleSettings: a project's code style.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.fileTypes.FileType;

public class CodeStyleSettings {
    public boolean useTabCharacter(FileType fileType) {
        return false;
    }

    public int getTabSize(FileType fileType) {
        return 4;
    }
}
