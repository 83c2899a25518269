// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorFactory: makes editors and tells the editor factory listeners.
package com.intellij.openapi.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.EditorImpl;
import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.project.Project;

/** Makes and releases editors; the editorFactoryListener extensions hear of each. */
public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }

    public Editor createEditor(Document document, Project project) {
        EditorImpl editor = new EditorImpl(document, project, false);
        editors.add(editor);
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        // Only the editorFactoryListener extensions hear of the new editor, not the platform's
        // other editor factory listeners.
        for (Object listener : PluginRegistry.getInstance().getExtensionInstances("com.intellij.editorFactoryListener")) {
            ((EditorFactoryListener) listener).editorCreated(event);
        }
        return editor;
    }

    public void releaseEditor(Editor editor) {
        editors.remove(editor);
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        // As with creation, only the editorFactoryListener extensions hear of the release.
        for (Object listener : PluginRegistry.getInstance().getExtensionInstances("com.intellij.editorFactoryListener")) {
            ((EditorFactoryListener) listener).editorReleased(event);
        }
        ((EditorImpl) editor).release();
    }

    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    public Editor[] getEditors(Document document) {
        return editors.stream().filter(editor -> editor.getDocument() == document).toArray(Editor[]::new);
    }
}
