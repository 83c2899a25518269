// Stand-in internals for the IntelliJ Platform: a tool window: its contents in a panel, shown in a Swing frame when not headless.
package com.huawei.stubs.ide;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

/** A tool window: a panel that shows the selected content; show() puts it in a frame where a display exists. */
public final class ToolWindowImpl implements ToolWindow {
    private final String id;
    private final ToolWindowManager manager;
    private final JPanel component = new JPanel(new BorderLayout());
    private final ContentManager contentManager;
    private final List<AnAction> titleActions = new CopyOnWriteArrayList<>();
    private volatile boolean visible;
    private JFrame frame;

    public ToolWindowImpl(String id, ToolWindowManager manager) {
        this.id = id;
        this.manager = manager;
        this.contentManager = new ContentManager(this::showSelected);
    }

    private void showSelected() {
        Runnable update = () -> {
            component.removeAll();
            Content selected = contentManager.getSelectedContent();
            if (selected != null && selected.getComponent() != null) {
                component.add(selected.getComponent(), BorderLayout.CENTER);
            }
            component.revalidate();
            component.repaint();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void show() {
        show(null);
    }

    @Override
    public void show(Runnable runnable) {
        visible = true;
        SwingUtilities.invokeLater(() -> {
            if (!GraphicsEnvironment.isHeadless()) {
                if (frame == null) {
                    frame = new JFrame(id);
                    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                    frame.getContentPane().add(component);
                    frame.setSize(480, 720);
                }
                frame.setVisible(true);
            }
            manager.fireStateChanged();
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    @Override
    public void hide() {
        visible = false;
        SwingUtilities.invokeLater(() -> {
            if (frame != null) {
                frame.setVisible(false);
            }
            manager.fireStateChanged();
        });
    }

    /**
     * The actions are only kept in this list and nothing reads them, so no buttons appear; in
     * IntelliJ, title actions are shown in the tool window's title bar.
     */
    @Override
    public void setTitleActions(List<? extends AnAction> actions) {
        titleActions.clear();
        titleActions.addAll(actions);
    }
}
