// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopup: a popup window.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;

public interface JBPopup extends Disposable {
    void show(RelativePoint point);

    void showInBestPositionFor(Editor editor);

    void showInFocusCenter();

    void cancel();

    boolean isVisible();
}
