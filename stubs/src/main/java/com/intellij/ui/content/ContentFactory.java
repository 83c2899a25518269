// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentFactory: makes tool window tabs.
package com.intellij.ui.content;

import com.intellij.openapi.application.ApplicationManager;
import javax.swing.JComponent;

import com.intellij.ui.content.impl.ContentImpl;

public class ContentFactory {
    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new ContentImpl(component, displayName, isLockable);
    }

    public static ContentFactory getInstance() {
        return com.intellij.openapi.application.ApplicationManager.getApplication().getService(ContentFactory.class);
    }
}
