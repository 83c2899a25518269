// Stand-in for the IntelliJ Platform's com.intellij.injected.editor.EditorWindow: an editor over an injected language fragment.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;

public interface EditorWindow extends Editor {
}
