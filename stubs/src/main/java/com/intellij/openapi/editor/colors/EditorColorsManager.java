// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsManager: the editor colour schemes.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    /**
     * Both getters return this one fixed scheme, whatever the user's settings.
     */
    private final EditorColorsScheme scheme = new EditorColorsScheme();

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return scheme;
    }

    public EditorColorsScheme getSchemeForCurrentUITheme() {
        return scheme;
    }
}
