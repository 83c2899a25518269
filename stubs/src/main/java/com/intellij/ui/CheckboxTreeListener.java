// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckboxTreeListener: told when a check box of a tree changes.
package com.intellij.ui;

public interface CheckboxTreeListener extends java.util.EventListener {
    default void nodeStateChanged(CheckedTreeNode node) {
    }

    default void mouseDoubleClicked(CheckedTreeNode node) {
    }
}
