// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ShowSettingsUtil: opens settings pages from plugin.xml's configurables in a Swing window.
package com.intellij.openapi.options;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.openapi.project.Project;

/** Finds a settings page by class or id among the configurable extensions and shows it with Apply/Reset. */
public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("Settings");
    private volatile JComponent shownComponent;

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public void showSettingsDialog(Project project, Class<?> configurableClass) {
        showSettingsDialog(project, configurableClass.getName());
    }

    /** Opens the page whose class name or id is given; returns it (null when none matches). */
    public Configurable showSettingsDialog(Project project, String classNameOrId) {
        // The page is matched by class name (the instance or provider attribute) or by id, not by
        // the display name the platform matches. The page is also returned, where the platform's
        // method returns nothing.
        Configurable configurable = find(project, classNameOrId);
        if (configurable == null) {
            LOG.warning("no settings page " + classNameOrId);
            return null;
        }
        // disposeUIResources is never called on this page, while the platform's settings dialog
        // calls it when the dialog closes.
        JComponent component = configurable.createComponent();
        shownComponent = component;
        configurable.reset();
        LOG.info("settings page " + configurable.getDisplayName());
        if (!GraphicsEnvironment.isHeadless()) {
            // The window is a non-modal frame shown later on the Swing thread, so this method
            // returns at once; the platform's settings dialog is modal and returns only after it
            // closes.
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame("Settings: " + configurable.getDisplayName());
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                JButton apply = new JButton("Apply");
                apply.addActionListener(e -> {
                    try {
                        configurable.apply();
                    } catch (ConfigurationException ex) {
                        JOptionPane.showMessageDialog(frame, ex.getMessage());
                    }
                });
                JButton reset = new JButton("Reset");
                reset.addActionListener(e -> configurable.reset());
                buttons.add(reset);
                buttons.add(apply);
                frame.getContentPane().add(component == null ? new JPanel() : component, BorderLayout.CENTER);
                frame.getContentPane().add(buttons, BorderLayout.SOUTH);
                frame.setSize(720, 560);
                frame.setVisible(true);
            });
        }
        return configurable;
    }

    /** Stand-in internals: the component of the page opened last (the host clicks in it). */
    public JComponent getShownComponent() {
        return shownComponent;
    }

    private static Configurable find(Project project, String classNameOrId) {
        for (String point : new String[] {"com.intellij.applicationConfigurable", "com.intellij.projectConfigurable"}) {
            for (PluginRegistry.Extension extension : PluginRegistry.getInstance().getExtensions(point)) {
                String className = extension.attributes.get("instance");
                if (className == null) {
                    className = extension.attributes.get("provider");
                }
                if (classNameOrId.equals(className) || classNameOrId.equals(extension.attributes.get("id"))) {
                    Object page = PluginRegistry.getInstance().newInstance(className,
                        point.endsWith("projectConfigurable") ? project : null);
                    if (page instanceof ConfigurableProvider) {
                        ConfigurableProvider provider = (ConfigurableProvider) page;
                        return provider.canCreateConfigurable() ? provider.createConfigurable() : null;
                    }
                    return (Configurable) page;
                }
            }
        }
        return null;
    }
}
