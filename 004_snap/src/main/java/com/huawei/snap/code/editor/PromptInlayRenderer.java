/*
 * Defines renderers for prompt inlays that, besides drawing in the editor, expose their shown text
 * lines, their completion type and the inlay holding them.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.PromptCompletionType;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * PromptInlayRenderer interface
 */
public interface PromptInlayRenderer extends EditorCustomElementRenderer {

    @NotNull
    List<String> getContentLines();

    @NotNull
    PromptCompletionType getType();

    @NotNull
    Inlay<PromptInlayRenderer> getInlay();
}
