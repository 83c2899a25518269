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

    LogicalPosition offsetToLogicalPosition(int offset);

    Point offsetToXY(int offset);

    Point logicalPositionToXY(LogicalPosition position);

    LogicalPosition xyToLogicalPosition(Point point);
}
