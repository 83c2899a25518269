// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.LineExtensionInfo: text drawn after a line's end.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;

public class LineExtensionInfo {
    private final String text;
    private final TextAttributes attributes;

    public LineExtensionInfo(String text, TextAttributes attributes) {
        this.text = text;
        this.attributes = attributes;
    }

    public String getText() {
        return text;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }
}
