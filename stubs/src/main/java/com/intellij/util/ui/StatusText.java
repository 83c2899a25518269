// Stand-in for the IntelliJ Platform's com.intellij.util.ui.StatusText: the text a panel shows while it is empty.
package com.intellij.util.ui;

public class StatusText {
    private String text = "";

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }
}
