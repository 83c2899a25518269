// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Presentation: an action's text, icon and enabled/visible state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Setters notify no listeners here, unlike IntelliJ's Presentation, which fires a property change
 * event on each change.
 */
public class Presentation {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;

    public Presentation() {
    }

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabledAndVisible(boolean value) {
        enabled = value;
        visible = value;
    }

    public Presentation copy() {
        Presentation copy = new Presentation(text);
        copy.description = description;
        copy.icon = icon;
        copy.enabled = enabled;
        copy.visible = visible;
        return copy;
    }
}
