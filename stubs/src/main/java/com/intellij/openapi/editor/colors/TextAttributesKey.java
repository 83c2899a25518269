// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.TextAttributesKey: the key of scheme text attributes.
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
    private final String name;

    private TextAttributesKey(String name) {
        this.name = name;
    }

    public static TextAttributesKey createTextAttributesKey(String name) {
        return new TextAttributesKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
