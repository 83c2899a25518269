// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.ComponentPopupBuilder: builds a popup around a component.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;

import com.huawei.stubs.ide.PopupImpl;
import com.intellij.openapi.project.Project;

public class ComponentPopupBuilder {
    private final JComponent content;
    private boolean requestFocus;

    ComponentPopupBuilder(JComponent content) {
        this.content = content;
    }

    /**
     * This and every setter below except setRequestFocus ignore their argument, while the
     * platform's builder applies each to the popup.
     */
    public ComponentPopupBuilder setProject(Project project) {
        return this;
    }

    public ComponentPopupBuilder setResizable(boolean resizable) {
        return this;
    }

    public ComponentPopupBuilder setMovable(boolean movable) {
        return this;
    }

    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        this.requestFocus = requestFocus;
        return this;
    }

    public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
        return this;
    }

    public ComponentPopupBuilder setModalContext(boolean modal) {
        return this;
    }

    public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
        return this;
    }

    public JBPopup createPopup() {
        return new PopupImpl(content, requestFocus);
    }
}
