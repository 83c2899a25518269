// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.OpenFileDescriptor: a file and a place in it to open.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;
    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1, -1, -1);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this(project, file, line, column, -1);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this(project, file, -1, -1, offset);
    }

    private OpenFileDescriptor(Project project, VirtualFile file, int line, int column, int offset) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
        this.offset = offset;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * requestFocus has no effect here because openFile ignores focusEditor; the platform focuses
     * the editor when it is true.
     */
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
