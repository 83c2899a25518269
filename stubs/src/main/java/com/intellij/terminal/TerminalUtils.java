// Stand-in for the IntelliJ Platform's com.intellij.terminal.TerminalUtils: reads a terminal's text.
package com.intellij.terminal;

public final class TerminalUtils {
    private TerminalUtils() {
    }

    public static String getTextInTerminal(JBTerminalPanel panel) {
        return panel == null ? "" : panel.getText();
    }
}
