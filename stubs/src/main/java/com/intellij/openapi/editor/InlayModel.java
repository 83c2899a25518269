// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.InlayModel: the inlays of an editor.
package com.intellij.openapi.editor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.EditorImpl;

/** Keeps the inlays, moves them with document changes, finds them by range or point. */
public class InlayModel {
    private final EditorImpl editor;
    private final List<Inlay<?>> inlays = new CopyOnWriteArrayList<>();

    public InlayModel(EditorImpl editor) {
        this.editor = editor;
    }

    private <T extends EditorCustomElementRenderer> Inlay<T> add(int offset, T renderer, Inlay.Placement placement) {
        Inlay<T> inlay = new Inlay<>(editor, Math.max(0, Math.min(offset, editor.getDocument().getTextLength())),
            renderer, placement);
        inlays.add(inlay);
        editor.getContentComponent().repaint();
        return inlay;
    }

    /**
     * relatesToPrecedingText is ignored here; in the platform it decides on which side of the
     * inlay text typed at its offset lands.
     */
    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
        return add(offset, renderer, Inlay.Placement.INLINE);
    }

    /**
     * Priority and the text relation are ignored here, as in every add method; the platform orders
     * inlays at one offset by priority.
     */
    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties, T renderer) {
        return add(offset, renderer, Inlay.Placement.INLINE);
    }

    public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties, T renderer) {
        return add(offset, renderer, properties.isShownAbove() ? Inlay.Placement.ABOVE_LINE : Inlay.Placement.BELOW_LINE);
    }

    public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer) {
        return add(offset, renderer, Inlay.Placement.AFTER_LINE_END);
    }

    private List<Inlay<?>> inRange(int start, int end, Inlay.Placement... placements) {
        List<Inlay<?>> result = new ArrayList<>();
        for (Inlay<?> inlay : inlays) {
            if (inlay.getOffset() >= start && inlay.getOffset() <= end && Arrays.asList(placements).contains(inlay.getPlacement())) {
                result.add(inlay);
            }
        }
        return result;
    }

    public List<Inlay<?>> getInlineElementsInRange(int start, int end) {
        return inRange(start, end, Inlay.Placement.INLINE);
    }

    public List<Inlay<?>> getBlockElementsInRange(int start, int end) {
        return inRange(start, end, Inlay.Placement.ABOVE_LINE, Inlay.Placement.BELOW_LINE);
    }

    public List<Inlay<?>> getAfterLineEndElementsInRange(int start, int end) {
        return inRange(start, end, Inlay.Placement.AFTER_LINE_END);
    }

    public Inlay<?> getElementAt(Point point) {
        for (Inlay<?> inlay : inlays) {
            Rectangle bounds = inlay.getBounds();
            if (bounds != null && bounds.contains(point)) {
                return inlay;
            }
        }
        return null;
    }

    void remove(Inlay<?> inlay) {
        inlays.remove(inlay);
        editor.getContentComponent().repaint();
    }

    /** Moves inlays after a change; an inlay inside replaced text goes to the change start. */
    public void shift(int changeStart, int changeEnd, int delta) {
        for (Inlay<?> inlay : inlays) {
            if (inlay.getOffset() >= changeEnd && !(inlay.getOffset() == changeStart && changeStart == changeEnd && delta > 0
                && inlay.getPlacement() != Inlay.Placement.INLINE)) {
                inlay.setOffset(inlay.getOffset() + delta);
            } else if (inlay.getOffset() > changeStart) {
                inlay.setOffset(changeStart);
            }
        }
    }

    public void disposeAll() {
        for (Inlay<?> inlay : inlays) {
            inlay.dispose();
        }
    }
}
