// Stand-in for the IntelliJ Platform's com.intellij.util.ui.FormBuilder: lays out labelled form rows.
package com.intellij.util.ui;

import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Rows of components top to bottom in a GridBagLayout panel. */
public class FormBuilder {
    private final JPanel panel = new JPanel(new java.awt.GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    private java.awt.GridBagConstraints constraints(int x, int width, double weightX, int fill, int indent) {
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = x;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = weightX;
        c.fill = fill;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.insets = new Insets(2, 4 + indent, 2, 4);
        return c;
    }

    public FormBuilder addComponent(JComponent component) {
        return addComponent(component, 0);
    }

    /**
     * topInset is ignored here; the platform adds that much space above the row.
     */
    public FormBuilder addComponent(JComponent component, int topInset) {
        panel.add(component, constraints(0, 2, 1.0, java.awt.GridBagConstraints.HORIZONTAL, 0));
        row++;
        return this;
    }

    /**
     * Also ignores topInset.
     */
    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        java.awt.GridBagConstraints c = constraints(0, 2, 1.0, java.awt.GridBagConstraints.BOTH, 0);
        c.weighty = 1.0;
        panel.add(component, c);
        row++;
        return this;
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component) {
        return addLabeledComponent(label, component, 0, false);
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset) {
        return addLabeledComponent(label, component, topInset, false);
    }

    /**
     * topInset is ignored here too.
     */
    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset, boolean labelOnTop) {
        if (labelOnTop) {
            panel.add(label, constraints(0, 2, 1.0, java.awt.GridBagConstraints.NONE, 0));
            row++;
            panel.add(component, constraints(0, 2, 1.0, java.awt.GridBagConstraints.HORIZONTAL, 0));
        } else {
            panel.add(label, constraints(0, 1, 0, java.awt.GridBagConstraints.NONE, 0));
            panel.add(component, constraints(1, 1, 1.0, java.awt.GridBagConstraints.HORIZONTAL, 0));
        }
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }
}
