// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.KeyboardShortcut: a keyboard shortcut of one or two keystrokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class KeyboardShortcut extends Shortcut {
    private final KeyStroke firstKeyStroke;
    private final KeyStroke secondKeyStroke;

    public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
        this.secondKeyStroke = secondKeyStroke;
    }

    /** Parses "control shift A" or keymap style "ctrl alt A" (a second stroke after a comma). */
    public static KeyboardShortcut fromString(String text) {
        String[] strokes = text.split(",");
        return new KeyboardShortcut(stroke(strokes[0]), strokes.length > 1 ? stroke(strokes[1]) : null);
    }

    private static KeyStroke stroke(String text) {
        String normal = text.trim().replaceAll("\\bctrl\\b", "control").replaceAll("\\bmeta\\b", "meta");
        KeyStroke stroke = KeyStroke.getKeyStroke(normal);
        if (stroke == null) {
            throw new IllegalArgumentException("bad keystroke: " + text);
        }
        return stroke;
    }

    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }

    public KeyStroke getSecondKeyStroke() {
        return secondKeyStroke;
    }

    @Override
    public String toString() {
        return firstKeyStroke + (secondKeyStroke == null ? "" : ", " + secondKeyStroke);
    }
}
