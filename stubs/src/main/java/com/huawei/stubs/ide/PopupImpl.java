// Stand-in internals for the IntelliJ Platform: a popup in a Swing window (only its state when headless).
package com.huawei.stubs.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;

public final class PopupImpl implements JBPopup {
    /** The popups shown and not yet closed, the latest last (the host prints and clicks them). */
    private static final java.util.List<PopupImpl> SHOWN = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final JComponent content;
    private final boolean requestFocus;
    private JWindow window;
    private volatile boolean visible;

    public PopupImpl(JComponent content, boolean requestFocus) {
        this.content = content;
        this.requestFocus = requestFocus;
    }

    /** The latest popup shown and not yet closed; null when none. */
    public static PopupImpl latest() {
        PopupImpl[] shown = SHOWN.toArray(new PopupImpl[0]);
        return shown.length == 0 ? null : shown[shown.length - 1];
    }

    public JComponent getContent() {
        return content;
    }

    private void showAt(Point screenPoint) {
        visible = true;
        SHOWN.remove(this);
        SHOWN.add(this);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (window == null) {
                window = new JWindow();
                window.getContentPane().add(content);
                window.pack();
            }
            window.setLocation(screenPoint);
            window.setVisible(true);
            if (requestFocus) {
                window.requestFocus();
            }
        });
    }

    @Override
    public void show(RelativePoint point) {
        Point p = new Point(point.getPoint());
        if (point.getComponent() != null && point.getComponent().isShowing()) {
            SwingUtilities.convertPointToScreen(p, point.getComponent());
        }
        showAt(p);
    }

    @Override
    public void showInBestPositionFor(Editor editor) {
        Point p = editor.offsetToXY(editor.getCaretModel().getOffset());
        if (editor.getContentComponent().isShowing()) {
            SwingUtilities.convertPointToScreen(p, editor.getContentComponent());
        }
        showAt(p);
    }

    @Override
    public void showInFocusCenter() {
        // This stub uses a fixed screen point, unlike the platform, which centres the popup on the
        // focused window.
        showAt(new Point(200, 200));
    }

    @Override
    public void cancel() {
        dispose();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void dispose() {
        visible = false;
        SHOWN.remove(this);
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
                window = null;
            }
        });
    }
}
