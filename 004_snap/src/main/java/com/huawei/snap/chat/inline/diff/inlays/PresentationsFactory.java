package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Editor;

/**
 * The platform's presentation factory (sequences, click handlers) of an editor.
 */
public final class PresentationsFactory {
    private PresentationsFactory() {
    }

    public static PresentationFactory withEditor(Editor editor) {
        return new PresentationFactory(editor);
    }
}
