// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ComboBox: a combo box.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox() {
    }

    public ComboBox(E[] items) {
        super(items);
    }
}
