// Stand-in for the IntelliJ Platform's com.intellij.execution.impl.InlayProvider: a console link that shows an inlay.
package com.intellij.execution.impl;

import com.intellij.openapi.editor.Editor;

import com.intellij.openapi.editor.EditorCustomElementRenderer;

public interface InlayProvider {
    EditorCustomElementRenderer createInlayRenderer(com.intellij.openapi.editor.Editor editor);
}
