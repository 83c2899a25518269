// Stand-in internals for the IntelliJ Platform: a data context over a map, and the context of the focused project and editor.
package com.huawei.stubs.ide;

import java.util.HashMap;
import java.util.Map;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

/** Context data by key name. */
public final class MapDataContext implements DataContext {
    private final Map<String, Object> data = new HashMap<>();

    public <T> MapDataContext put(DataKey<T> key, T value) {
        if (value != null) {
            data.put(key.getName(), value);
        }
        return this;
    }

    @Override
    public Object getData(String dataId) {
        return data.get(dataId);
    }

    /** The context of an editor: project, editor, caret, file, PSI file and the element at the caret. */
    public static MapDataContext forEditor(Project project, Editor editor) {
        MapDataContext context = new MapDataContext().put(CommonDataKeys.PROJECT, project);
        if (editor != null) {
            VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            context.put(CommonDataKeys.EDITOR, editor)
                .put(CommonDataKeys.CARET, editor.getCaretModel().getCurrentCaret())
                .put(CommonDataKeys.VIRTUAL_FILE, file)
                .put(CommonDataKeys.VIRTUAL_FILE_ARRAY, file == null ? null : new VirtualFile[] {file})
                .put(CommonDataKeys.PSI_FILE, psiFile)
                .put(CommonDataKeys.PSI_ELEMENT, psiFile == null ? null : psiFile.findElementAt(editor.getCaretModel().getOffset()));
        }
        return context;
    }

    /** The context of the first open project and its selected editor. */
    public static MapDataContext current() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 0) {
            return new MapDataContext();
        }
        return forEditor(projects[0], FileEditorManager.getInstance(projects[0]).getSelectedTextEditor());
    }
}
