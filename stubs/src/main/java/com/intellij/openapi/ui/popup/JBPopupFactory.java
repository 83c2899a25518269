// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopupFactory: makes popups.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The focus component is ignored here, unlike the platform.
     */
    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content);
    }
}
