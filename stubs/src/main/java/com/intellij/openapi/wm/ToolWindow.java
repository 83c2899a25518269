// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindow: a tool window of a project, holding contents.
package com.intellij.openapi.wm;

import java.util.List;
import javax.swing.JComponent;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.ui.content.ContentManager;

public interface ToolWindow {
    String getId();

    ContentManager getContentManager();

    JComponent getComponent();

    boolean isVisible();

    void show();

    void show(Runnable runnable);

    void hide();

    void setTitleActions(List<? extends AnAction> actions);
}
