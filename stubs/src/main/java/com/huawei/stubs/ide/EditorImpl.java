// Stand-in internals for the IntelliJ Platform: an editor over a document, with caret, selection, inlays and a plain Swing text view.
package com.huawei.stubs.ide;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

/**
 * An editor: the document, one caret, a selection, inlays and folds, kept in step with document changes. Positions
 * in pixels use a fixed character cell (8 x 18), the same the Swing text view uses.
 */
public final class EditorImpl extends UserDataHolderBase implements EditorEx {
    public static final int CHAR_WIDTH = 8;
    public static final int LINE_HEIGHT = 18;

    private final Document document;
    private final Project project;
    private final boolean viewer;
    private final CaretModel caretModel;
    private final SelectionModel selectionModel;
    private final InlayModel inlayModel;
    private final FoldingModel foldingModel;
    private final MarkupModel markupModel = new MarkupModel();
    private final ScrollingModel scrollingModel;
    private final List<EditorMouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    private final javax.swing.JTextArea content;
    private final JScrollPane component;
    private final DocumentListener documentListener;
    /** Disposed when the editor is released; EditorUtil.disposeWithEditor hangs its disposables here. */
    private final Disposable releaseDisposable = Disposer.newDisposable("editor");
    private volatile boolean disposed;

    public EditorImpl(Document document, Project project, boolean viewer) {
        this.document = document;
        this.project = project;
        this.viewer = viewer;
        this.caretModel = new CaretModel(this);
        this.selectionModel = new SelectionModel(this);
        this.inlayModel = new InlayModel(this);
        this.foldingModel = new FoldingModel(this);
        this.scrollingModel = new ScrollingModel(this);
        this.content = new javax.swing.JTextArea(document.getText());
        // The Swing view is read-only even for an editor that is not a viewer, so it takes no
        // typing and changes reach it only from the document.
        content.setEditable(false);
        content.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.component = new JScrollPane(content);
        this.documentListener = new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                int delta = event.getNewLength() - event.getOldLength();
                int changeEnd = event.getOffset() + event.getOldLength();
                caretModel.shift(event.getOffset(), changeEnd, delta);
                selectionModel.shift(event.getOffset(), changeEnd, delta);
                inlayModel.shift(event.getOffset(), changeEnd, delta);
                SwingUtilities.invokeLater(() -> content.setText(document.getText()));
            }
        };
        document.addDocumentListener(documentListener);
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public InlayModel getInlayModel() {
        return inlayModel;
    }

    @Override
    public FoldingModel getFoldingModel() {
        return foldingModel;
    }

    @Override
    public MarkupModel getMarkupModel() {
        return markupModel;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public JComponent getContentComponent() {
        return content;
    }

    @Override
    public int getLineHeight() {
        // A fixed 18 pixels, where the IDE's line height follows the editor font.
        return LINE_HEIGHT;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isOneLineMode() {
        // Fixed false; the IDE reports whether the editor was made single-line.
        return false;
    }

    @Override
    public boolean isViewer() {
        return viewer;
    }

    @Override
    public boolean isEmbeddedIntoDialogWrapper() {
        return false;
    }

    @Override
    public void setCustomCursor(Object requestor, Cursor cursor) {
        // The requestor is ignored, so the last call sets the cursor for all of them, while the
        // IDE keeps one cursor per requestor.
        content.setCursor(cursor);
    }

    @Override
    public void addEditorMouseListener(EditorMouseListener listener) {
        mouseListeners.add(listener);
    }

    @Override
    public void removeEditorMouseListener(EditorMouseListener listener) {
        mouseListeners.remove(listener);
    }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
        int line = document.getLineNumber(clamped);
        return new LogicalPosition(line, clamped - document.getLineStartOffset(line));
    }

    public int logicalPositionToOffset(LogicalPosition position) {
        if (position.line >= document.getLineCount()) {
            return document.getTextLength();
        }
        int start = document.getLineStartOffset(Math.max(0, position.line));
        return Math.min(start + Math.max(0, position.column), document.getLineEndOffset(Math.max(0, position.line)));
    }

    @Override
    public Point offsetToXY(int offset) {
        return logicalPositionToXY(offsetToLogicalPosition(offset));
    }

    @Override
    public Point logicalPositionToXY(LogicalPosition position) {
        // Every cell is 8 by 18 pixels with no folds, soft wraps or inlays counted, where the IDE
        // measures with the font and the layout.
        return new Point(position.column * CHAR_WIDTH, position.line * LINE_HEIGHT);
    }

    @Override
    public LogicalPosition xyToLogicalPosition(Point point) {
        return new LogicalPosition(Math.max(0, point.y / LINE_HEIGHT), Math.max(0, point.x / CHAR_WIDTH));
    }

    public void release() {
        document.removeDocumentListener(documentListener);
        inlayModel.disposeAll();
        disposed = true;
        Disposer.dispose(releaseDisposable);
    }

    public Disposable getReleaseDisposable() {
        return releaseDisposable;
    }

    /** The text the registered editor.linePainters draw after a line's end, as the IDE asks them when it paints the line. */
    public static String lineExtensions(Project project, com.intellij.openapi.vfs.VirtualFile file, int line) {
        StringBuilder text = new StringBuilder();
        for (Object painter : PluginRegistry.getInstance().getExtensionInstances("com.intellij.editor.linePainter")) {
            java.util.Collection<com.intellij.openapi.editor.LineExtensionInfo> infos =
                ((com.intellij.openapi.editor.EditorLinePainter) painter).getLineExtensions(project, file, line);
            if (infos != null) {
                infos.forEach(info -> text.append(info.getText()));
            }
        }
        return text.toString();
    }
}
