// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBar: the status bar of a project window.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;

public interface StatusBar extends Disposable {
    void addListener(StatusBarListener listener, Disposable parentDisposable);

    JComponent getComponent();

    void updateWidget(String id);

    StatusBarWidget getWidget(String id);
}
