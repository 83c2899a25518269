// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor: a text editor over a document, with caret, selection and inlays.
package com.intellij.openapi.editor;

import java.awt.Point;
import javax.swing.JComponent;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    InlayModel getInlayModel();

    FoldingModel getFoldingModel();

    MarkupModel getMarkupModel();

    ScrollingModel getScrollingModel();

    EditorColorsScheme getColorsScheme();

    JComponent getComponent();

    JComponent getContentComponent();

    int getLineHeight();

    /** The distance from a line's top to its text baseline. */
    default int getAscent() {
        return getContentComponent().getFontMetrics(getContentComponent().getFont()).getAscent();
    }

    default EditorSettings getSettings() {
        return new EditorSettings();
    }

    boolean isDisposed();

    boolean isOneLineMode();

    boolean isViewer();

    void addEditorMouseListener(EditorMouseListener listener);

    void removeEditorMouseListener(EditorMouseListener listener);

    LogicalPosition offsetToLogicalPosition(int offset);

    /**
     * The stand-in has no soft wraps: a visual line is a logical one less the line breaks that collapsed folds before
     * the offset hide (an offset inside one is on its first line); the column stays the logical one.
     */
    default VisualPosition offsetToVisualPosition(int offset) {
        LogicalPosition position = offsetToLogicalPosition(offset);
        int hidden = 0;
        int shownFrom = 0;
        for (FoldRegion fold : getFoldingModel().getAllFoldRegions()) {
            if (!fold.isExpanded() && fold.getStartOffset() >= shownFrom && fold.getStartOffset() < offset) {
                Document document = getDocument();
                hidden += document.getLineNumber(Math.min(fold.getEndOffset(), offset))
                    - document.getLineNumber(fold.getStartOffset());
                shownFrom = fold.getEndOffset();
            }
        }
        return new VisualPosition(position.line - hidden, position.column);
    }

    Point offsetToXY(int offset);

    Point logicalPositionToXY(LogicalPosition position);

    LogicalPosition xyToLogicalPosition(Point point);
}
