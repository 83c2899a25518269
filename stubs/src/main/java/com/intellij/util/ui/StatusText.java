// Stand-in for the IntelliJ Platform's com.intellij.util.ui.StatusText: the text a panel shows while it is empty.
package com.intellij.util.ui;

public class StatusText {
    private String text = "";

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }

    /** Appends a fragment (its attributes are not drawn here). */
    public StatusText appendText(String fragment, com.intellij.ui.SimpleTextAttributes attributes) {
        this.text = this.text + fragment;
        return this;
    }

    public String getText() {
        return text;
    }
}
