// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ComponentValidator: validates a component's input and shows the error.
package com.intellij.openapi.ui;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.ui.DocumentAdapter;
import java.awt.Color;
import java.util.function.Supplier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

import com.intellij.openapi.Disposable;

/** Runs the validator on text changes; the error shows as the field's tooltip and a red border. */
public class ComponentValidator {
    private Supplier<? extends ValidationInfo> validator = () -> null;
    private JComponent component;
    private ValidationInfo current;

    /**
     * The parent disposable is ignored here, while the platform's ComponentValidator ties its
     * lifetime to it and is released when that parent is disposed.
     */
    public ComponentValidator(Disposable parentDisposable) {
    }

    public ComponentValidator withValidator(Supplier<? extends ValidationInfo> validator) {
        this.validator = validator;
        return this;
    }

    public ComponentValidator installOn(JComponent component) {
        this.component = component;
        component.putClientProperty(ComponentValidator.class, this);
        return this;
    }

    public ComponentValidator andRegisterOnDocumentListener(JTextField field) {
        field.getDocument().addDocumentListener(new com.intellij.ui.DocumentAdapter() {
            @Override
            protected void textChanged(javax.swing.event.DocumentEvent e) {
                revalidate();
            }
        });
        return this;
    }

    public void revalidate() {
        current = validator.get();
        if (component != null) {
            component.setToolTipText(current == null ? null : current.message);
            component.setBorder(current == null ? UIManager.getBorder("TextField.border")
                : javax.swing.BorderFactory.createLineBorder(Color.RED));
        }
    }

    public ValidationInfo getValidationInfo() {
        return current;
    }
}
