// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorLinePainter: adds text after the end of editor lines.
package com.intellij.openapi.editor;

import java.util.Collection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class EditorLinePainter {
    public abstract Collection<LineExtensionInfo> getLineExtensions(Project project, VirtualFile file, int lineNumber);
}
