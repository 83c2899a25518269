// Stand-in for the IntelliJ Platform's com.intellij.terminal.JBTerminalPanel: the text panel of a terminal.
package com.intellij.terminal;

import javax.swing.JPanel;

public class JBTerminalPanel extends JPanel {
    private final StringBuilder text = new StringBuilder();

    public synchronized void append(String s) {
        text.append(s);
    }

    public synchronized String getText() {
        return text.toString();
    }
}
