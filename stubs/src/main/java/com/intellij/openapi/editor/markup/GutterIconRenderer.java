// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.GutterIconRenderer: an icon in the editor gutter.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
    /** Where the icon sits in the gutter. */
    public enum Alignment { LEFT, RIGHT, CENTER }
}
