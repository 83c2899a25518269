// Stand-in for the IntelliJ Platform's com.intellij.ui.SearchTextField: a search field.
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchTextField extends JPanel {
    private final com.intellij.ui.components.JBTextField textEditor = new com.intellij.ui.components.JBTextField();

    /**
     * The flag is ignored; the IDE keeps search history when true.
     */
    public SearchTextField(boolean historyEnabled) {
        super(new BorderLayout());
        add(textEditor, BorderLayout.CENTER);
    }

    public com.intellij.ui.components.JBTextField getTextEditor() {
        return textEditor;
    }

    public void addDocumentListener(DocumentAdapter listener) {
        textEditor.getDocument().addDocumentListener(listener);
    }

    public String getText() {
        return textEditor.getText();
    }
}
