// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorFontType: the editor's font styles.
package com.intellij.openapi.editor.colors;

public enum EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC }
