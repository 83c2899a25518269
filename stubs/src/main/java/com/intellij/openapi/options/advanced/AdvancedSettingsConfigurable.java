// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.advanced.AdvancedSettingsConfigurable: the advanced settings page.
package com.intellij.openapi.options.advanced;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.intellij.openapi.options.SearchableConfigurable;

public class AdvancedSettingsConfigurable implements SearchableConfigurable {
    @Override
    public String getId() {
        return "advanced.settings";
    }

    @Override
    public String getDisplayName() {
        return "Advanced Settings";
    }

    @Override
    public JComponent createComponent() {
        // An empty panel, while the platform's page lists the registered advanced settings.
        return new JPanel();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
    }
}
