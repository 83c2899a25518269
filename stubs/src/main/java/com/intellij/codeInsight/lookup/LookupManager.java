// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupManager: the completion popups (the stand-in shows none).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class LookupManager {
    private LookupManager() {
    }

    public static LookupManager getInstance(Project project) {
        return new LookupManager();
    }

    public static LookupEx getActiveLookup(Editor editor) {
        return null;
    }

    public void hideActiveLookup() {
    }
}
