// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollType: how to scroll to the caret.
package com.intellij.openapi.editor;

public enum ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
