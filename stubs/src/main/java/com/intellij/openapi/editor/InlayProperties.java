// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.InlayProperties: how a new inlay is placed.
package com.intellij.openapi.editor;

/**
 * Only showAbove is read by this stub's InlayModel; priority and the text relation have no effect
 * there.
 */
public class InlayProperties {
    private int priority;
    private boolean relatesToPrecedingText;
    private boolean showAbove;

    public InlayProperties priority(int priority) {
        this.priority = priority;
        return this;
    }

    public InlayProperties relatesToPrecedingText(boolean value) {
        this.relatesToPrecedingText = value;
        return this;
    }

    public InlayProperties showAbove(boolean value) {
        this.showAbove = value;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRelatedToPrecedingText() {
        return relatesToPrecedingText;
    }

    public boolean isShownAbove() {
        return showAbove;
    }
}
