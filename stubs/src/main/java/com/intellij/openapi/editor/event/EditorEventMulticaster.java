// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorEventMulticaster: listeners of all editors.
package com.intellij.openapi.editor.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

public class EditorEventMulticaster {
    private static final List<SelectionListener> SELECTION_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<DocumentListener> DOCUMENT_LISTENERS = new CopyOnWriteArrayList<>();

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        DOCUMENT_LISTENERS.add(listener);
        Disposer.register(parentDisposable, () -> DOCUMENT_LISTENERS.remove(listener));
    }

    /** Tells the listeners of all documents and the editorFactoryDocumentListener extensions (called by each document after a change). */
    public static void fireDocumentChanged(DocumentEvent event) {
        for (DocumentListener listener : DOCUMENT_LISTENERS) {
            listener.documentChanged(event);
        }
        for (Object listener : com.huawei.stubs.ide.PluginRegistry.getInstance()
            .getExtensionInstances("com.intellij.editorFactoryDocumentListener")) {
            ((DocumentListener) listener).documentChanged(event);
        }
    }

    public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
        SELECTION_LISTENERS.add(listener);
        Disposer.register(parentDisposable, () -> SELECTION_LISTENERS.remove(listener));
    }

    /** Tells the selection listeners (called by the selection model). */
    public static void fireSelectionChanged(SelectionEvent event) {
        for (SelectionListener listener : SELECTION_LISTENERS) {
            listener.selectionChanged(event);
        }
    }
}
