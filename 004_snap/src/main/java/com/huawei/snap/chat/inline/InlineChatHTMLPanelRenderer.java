/*
 * Block-inlay renderer that reserves editor space for the inline chat panel and moves the panel's
 * Swing component onto that space. Its width is fixed, while its height is read from the panel
 * component, so the reserved area follows the panel's size. Each paint finds an inlay rendered by
 * this class and sets the panel bounds to x 0 at that inlay's y. The offset is only stored for
 * callers such as updatePosition and is not read while rendering.
 */
package com.huawei.snap.chat.inline;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"UnstableApiUsage"})
public class InlineChatHTMLPanelRenderer implements EditorCustomElementRenderer {
    private final Editor editor;
    private int offset;

    public InlineChatHTMLPanelRenderer(Editor editor) {
        this.editor = editor;
    }


    // Fixed pixel width reported for the inlay, regardless of the panel's own width.
    public static final int CHAT_WIDTH = 610;
    public static final int CHAT_HEIGHT = 104;

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return CHAT_WIDTH;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        // Throws NullPointerException if the editor has no project.
        final InlineChatHTMLPanel panel = InlineChatService.getInstance(Objects.requireNonNull(editor.getProject())).getPanel();
        return panel.getComponent().getHeight();
    }

    // Drawing nothing itself, the paint calls only reposition the Swing panel; a null editor is a
    // no-op.
    private void update(Editor editor) {
        if (editor == null) return;

        final Optional<Inlay<?>> inlay = getInlineChatInlay(editor);
        if (inlay.isPresent()) {
            final Inlay<?> realInlay = inlay.get();
            final Rectangle bounds = realInlay.getBounds();
            final InlineChatHTMLPanel panel = InlineChatService.getInstance(Objects.requireNonNull(editor.getProject())).getPanel();
            // Inlays without bounds are skipped, leaving the panel where it was.
            if (bounds != null) {
                // keep the panel at the inlay's vertical position
                Rectangle newBounds = new Rectangle(0, bounds.y, panel.getComponent().getWidth(), panel.getComponent().getHeight());

                panel.getComponent().setBounds(Objects.requireNonNull(newBounds));
                // The hand cursor is set again on every paint that finds bounds.
                panel.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        update(this.editor);
    }

    // The Graphics2D overload behaves the same as the Graphics one.
    public void paint(@NotNull Inlay inlay, @NotNull Graphics2D g, @NotNull Rectangle2D targetRegion, @NotNull TextAttributes textAttributes) {
        update(this.editor);
    }

    public static Optional<Inlay<?>> getInlineChatInlay(Editor editor) {
        // Scans every block inlay in the document. If several use this renderer, findAny may
        // return any of them.
        final List<Inlay<?>> list = editor.getInlayModel().getBlockElementsInRange(0, Integer.MAX_VALUE);
        return list.stream().filter((i) -> i.getRenderer() instanceof InlineChatHTMLPanelRenderer).findAny();
    }

    public int getOffset() {
        return offset;
    }

    // Written by InlineChatHTMLPanel.updatePosition with the inline selection's start offset.
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
