// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorSettings: an editor's settings.
package com.intellij.openapi.editor;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;

/**
 * Stores nothing here; both values are read from the project's code style on each call.
 */
public class EditorSettings {
    public boolean isUseTabCharacter(Project project) {
        return CodeStyle.getSettings(project).useTabCharacter(null);
    }

    public int getTabSize(Project project) {
        return CodeStyle.getSettings(project).getTabSize(null);
    }
}
