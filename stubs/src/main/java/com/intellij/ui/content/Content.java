// Stand-in for the IntelliJ Platform's com.intellij.ui.content.Content: one tab of a tool window.
package com.intellij.ui.content;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

public interface Content extends UserDataHolder {
    JComponent getComponent();

    String getDisplayName();

    void setDisposer(Disposable disposer);

    Disposable getDisposer();
}
