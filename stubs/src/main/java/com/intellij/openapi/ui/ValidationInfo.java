// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ValidationInfo: a validation error of an input.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public class ValidationInfo {
    public final String message;
    public final JComponent component;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }
}
