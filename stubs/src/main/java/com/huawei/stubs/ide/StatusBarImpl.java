// Stand-in internals for the IntelliJ Platform: the status bar of a project: widgets from the statusBarWidgetFactory extensions in a Swing panel.
package com.huawei.stubs.ide;

import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarListener;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

/** Widgets made on first use from the status bar widget factories; each shows as a label with its icon. */
public final class StatusBarImpl implements StatusBar {
    private final Project project;
    private final JPanel component = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();
    private final Map<String, JLabel> labels = new LinkedHashMap<>();
    private final List<StatusBarListener> listeners = new CopyOnWriteArrayList<>();
    private boolean filled;

    public StatusBarImpl(Project project) {
        this.project = project;
    }

    /** Makes the widgets of every available factory (once). */
    public synchronized void fill() {
        if (filled) {
            return;
        }
        filled = true;
        for (Object o : PluginRegistry.getInstance().getExtensionInstances("com.intellij.statusBarWidgetFactory")) {
            StatusBarWidgetFactory factory = (StatusBarWidgetFactory) o;
            // Only availability and canBeEnabledOn decide here; the platform also leaves out a
            // factory that the user has switched off in the status bar settings, or whose
            // isEnabledByDefault() is false while no setting exists.
            if (!factory.isAvailable(project) || !factory.canBeEnabledOn(this)) {
                continue;
            }
            StatusBarWidget widget = factory.createWidget(project);
            widgets.put(widget.ID(), widget);
            widget.install(this);
            JLabel label = new JLabel();
            labels.put(widget.ID(), label);
            component.add(label);
            label.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    click(widget.ID(), e);
                }
            });
            updateWidget(widget.ID());
            for (StatusBarListener listener : listeners) {
                listener.widgetAdded(widget, null);
            }
        }
    }

    /** Hands a click to a widget's click consumer; false when it has none. */
    public boolean click(String id, MouseEvent event) {
        StatusBarWidget widget = getWidget(id);
        StatusBarWidget.WidgetPresentation presentation = widget == null ? null : widget.getPresentation();
        if (presentation == null || presentation.getClickConsumer() == null) {
            return false;
        }
        presentation.getClickConsumer().consume(event);
        return true;
    }

    public synchronized List<String> getWidgetIds() {
        return new ArrayList<>(widgets.keySet());
    }

    @Override
    public void addListener(StatusBarListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public void dispose() {
        for (StatusBarWidget widget : new ArrayList<>(widgets.values())) {
            Disposer.dispose(widget);
        }
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public synchronized StatusBarWidget getWidget(String id) {
        return widgets.get(id);
    }

    @Override
    public void updateWidget(String id) {
        StatusBarWidget widget;
        JLabel label;
        synchronized (this) {
            widget = widgets.get(id);
            label = labels.get(id);
        }
        if (widget != null && label != null) {
            StatusBarWidget.WidgetPresentation presentation = widget.getPresentation();
            if (presentation instanceof StatusBarWidget.IconPresentation) {
                label.setIcon(((StatusBarWidget.IconPresentation) presentation).getIcon());
            }
            if (presentation != null) {
                label.setToolTipText(presentation.getTooltipText());
            }
            // Each label's text is the widget ID, whatever the presentation, and a text
            // presentation's own text is never read; the platform's status bar shows no IDs and
            // draws a text widget from its getText().
            label.setText(id);
        }
        for (StatusBarListener listener : listeners) {
            listener.widgetUpdated(id);
        }
    }
}
