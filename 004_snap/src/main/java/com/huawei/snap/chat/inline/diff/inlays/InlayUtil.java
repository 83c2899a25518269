package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Finds and removes the editor inlays of one renderer class.
 */
public final class InlayUtil {
    private InlayUtil() {
    }

    /**
     * Every inline, after-line-end and block inlay of the editor.
     */
    private static List<Inlay<?>> allInlays(Editor editor) {
        int end = editor.getDocument().getTextLength();
        List<Inlay<?>> inlays = new ArrayList<>(editor.getInlayModel().getInlineElementsInRange(0, end));
        inlays.addAll(editor.getInlayModel().getAfterLineEndElementsInRange(0, end));
        inlays.addAll(editor.getInlayModel().getBlockElementsInRange(0, end));
        return inlays;
    }

    /**
     * The renderer of the first inlay whose renderer is of the class, or null.
     *
     * @param editor editor, may be null
     * @param rendererClass renderer class
     * @return renderer or null
     */
    @Nullable
    public static EditorCustomElementRenderer findInlayRenderer(@Nullable Editor editor,
        Class<? extends EditorCustomElementRenderer> rendererClass) {
        if (editor == null) {
            return null;
        }
        return allInlays(editor).stream()
            .map(Inlay::getRenderer)
            .filter(rendererClass::isInstance)
            .findFirst()
            .orElse(null);
    }

    /**
     * Removes the inlays of the renderer class at an offset.
     *
     * @param editor editor
     * @param rendererClass renderer class
     * @param offset offset of the inlays
     */
    public static void removeInlays(Editor editor, Class<? extends EditorCustomElementRenderer> rendererClass,
        int offset) {
        List<Inlay<?>> inlays = new ArrayList<>(editor.getInlayModel().getInlineElementsInRange(offset, offset));
        inlays.addAll(editor.getInlayModel().getAfterLineEndElementsInRange(offset, offset));
        inlays.addAll(editor.getInlayModel().getBlockElementsInRange(offset, offset));
        inlays.stream().filter(inlay -> rendererClass.isInstance(inlay.getRenderer())).forEach(Disposer::dispose);
    }

    /**
     * Removes every inlay of the renderer class.
     *
     * @param editor editor
     * @param rendererClass renderer class
     */
    public static void removeAllInlays(Editor editor, Class<? extends EditorCustomElementRenderer> rendererClass) {
        allInlays(editor).stream().filter(inlay -> rendererClass.isInstance(inlay.getRenderer()))
            .forEach(Disposer::dispose);
    }
}
