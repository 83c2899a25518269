// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.TextEditor: a file editor showing a text editor.
package com.intellij.openapi.fileEditor;

import javax.swing.JComponent;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

/** The text editor of an open file. */
public class TextEditor implements FileEditor {
    private final VirtualFile file;
    private final Editor editor;

    public TextEditor(VirtualFile file, Editor editor) {
        this.file = file;
        this.editor = editor;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public JComponent getComponent() {
        return editor.getComponent();
    }

    public Editor getEditor() {
        return editor;
    }
}
