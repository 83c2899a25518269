// Stand-in for the IntelliJ Platform's com.intellij.application.options.CodeStyle: the code style of a project.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public final class CodeStyle {
    private static final CodeStyleSettings SETTINGS = new CodeStyleSettings();

    private CodeStyle() {
    }

    public static CodeStyleSettings getSettings(Project project) {
        return SETTINGS;
    }
}
