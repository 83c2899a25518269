// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextField: a text field.
package com.intellij.ui.components;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
    public JBTextField() {
    }

    public JBTextField(String text) {
        super(text);
    }

    private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText();

    /** The text shown while the field is empty. */
    public com.intellij.util.ui.StatusText getEmptyText() {
        return emptyText;
    }
}
