// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.impl.LookupImpl: the completion popup of one editor (in memory, nothing drawn).
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.editor.Editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A popup made active by the lookup manager: it tells its listeners when it is shown, when the user chooses the
 * current item and when it is cancelled; after either of the last two it is no longer the active lookup.
 */
public class LookupImpl implements LookupEx {
    private final Editor editor;
    private final List<LookupListener> listeners = new CopyOnWriteArrayList<>();
    private boolean closed;

    public LookupImpl(Editor editor) {
        this.editor = editor;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public void addLookupListener(LookupListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLookupListener(LookupListener listener) {
        listeners.remove(listener);
    }

    /** Shows the popup. */
    public void show() {
        LookupEvent event = new LookupEvent(this, false);
        listeners.forEach(listener -> listener.lookupShown(event));
    }

    /**
     * The user chooses the current item (Enter, Tab): done unless a listener vetoes it in beforeItemSelected.
     *
     * @param completionChar the key that chose it
     */
    public void finishLookup(char completionChar) {
        LookupEvent event = new LookupEvent(this, false);
        for (LookupListener listener : listeners) {
            if (!listener.beforeItemSelected(event)) {
                return;
            }
        }
        listeners.forEach(listener -> listener.itemSelected(event));
        close();
    }

    /**
     * Cancels the popup.
     *
     * @param explicitly true when the user closed it (Esc), false when something else did
     */
    public void hideLookup(boolean explicitly) {
        LookupEvent event = new LookupEvent(this, explicitly);
        listeners.forEach(listener -> listener.lookupCanceled(event));
        close();
    }

    private void close() {
        if (!closed) {
            closed = true;
            LookupManager.getInstance(editor.getProject()).lookupClosed(this);
        }
    }
}
