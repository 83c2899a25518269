// Stand-in for the IntelliJ Platform's com.intellij.ui.DocumentAdapter: a text field listener with one method for every change.
package com.intellij.ui;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

public abstract class DocumentAdapter implements javax.swing.event.DocumentListener {
    protected abstract void textChanged(javax.swing.event.DocumentEvent e);

    @Override
    public void insertUpdate(javax.swing.event.DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void removeUpdate(javax.swing.event.DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void changedUpdate(javax.swing.event.DocumentEvent e) {
        textChanged(e);
    }
}
