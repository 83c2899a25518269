// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.Lookup: a completion popup.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

public interface Lookup {
    Editor getEditor();

    void addLookupListener(LookupListener listener);
}
