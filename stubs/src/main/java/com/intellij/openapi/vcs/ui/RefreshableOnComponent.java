// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.ui.RefreshableOnComponent: a panel of the commit dialog.
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
    JComponent getComponent();

    default void refresh() {
    }

    default void saveState() {
    }

    default void restoreState() {
    }
}
