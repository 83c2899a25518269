// Stand-in for the IntelliJ Platform's com.intellij.terminal.JBTerminalWidget: a terminal widget.
package com.intellij.terminal;

import javax.swing.JPanel;

public class JBTerminalWidget extends JPanel {
    private final JBTerminalPanel terminalPanel = new JBTerminalPanel();

    public JBTerminalPanel getTerminalPanel() {
        return terminalPanel;
    }
}
