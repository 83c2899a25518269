// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManager: the open files of a project and their editors.
package com.intellij.openapi.fileEditor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JComponent;
import javax.swing.JLabel;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Open files in order of opening; the last opened (or selected) one is the selected editor. */
public class FileEditorManager {
    private static final Map<Project, FileEditorManager> MANAGERS = new ConcurrentHashMap<>();

    private final Project project;
    private final Map<VirtualFile, FileEditor> open = new LinkedHashMap<>();
    private volatile VirtualFile selected;

    protected FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, FileEditorManager::new);
    }

    /**
     * focusEditor is ignored here, while the platform moves focus to the opened editor when it is
     * true.
     */
    public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        FileEditor editor = open.get(file);
        if (editor == null) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                editor = new FileEditor() {
                    @Override
                    public VirtualFile getFile() {
                        return file;
                    }

                    @Override
                    public JComponent getComponent() {
                        // A file without a document gets a plain label showing its name, while the
                        // platform picks an editor from its registered editor providers.
                        return new JLabel(file.getName());
                    }
                };
            } else {
                editor = new TextEditor(file, EditorFactory.getInstance().createEditor(document, project));
            }
            open.put(file, editor);
        }
        selected = file;
        // Each file gets exactly one editor here; the platform may return several, one per
        // applicable editor provider.
        return new FileEditor[] {editor};
    }

    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor fileEditor = openFile(descriptor.getFile(), focusEditor)[0];
        if (!(fileEditor instanceof TextEditor)) {
            return null;
        }
        Editor editor = ((TextEditor) fileEditor).getEditor();
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        } else if (descriptor.getLine() >= 0) {
            editor.getCaretModel().moveToLogicalPosition(new LogicalPosition(descriptor.getLine(), Math.max(0, descriptor.getColumn())));
        }
        return editor;
    }

    public synchronized void closeFile(VirtualFile file) {
        FileEditor editor = open.remove(file);
        if (editor instanceof TextEditor) {
            EditorFactory.getInstance().releaseEditor(((TextEditor) editor).getEditor());
        }
        if (file.equals(selected)) {
            VirtualFile last = null;
            for (VirtualFile f : open.keySet()) {
                last = f;
            }
            selected = last;
        }
    }

    public synchronized VirtualFile[] getOpenFiles() {
        return open.keySet().toArray(new VirtualFile[0]);
    }

    public synchronized VirtualFile[] getSelectedFiles() {
        return selected == null ? new VirtualFile[0] : new VirtualFile[] {selected};
    }

    public synchronized FileEditor getSelectedEditor() {
        return selected == null ? null : open.get(selected);
    }

    public synchronized Editor getSelectedTextEditor() {
        FileEditor editor = getSelectedEditor();
        return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
    }
}
