/*
 * Settings page that builds a SettingsPanel and forwards the platform's modified, apply and reset
 * calls to it. createComponent has to run first, because the other methods use the panel it
 * creates and fail on a null panel otherwise.
 */
package com.huawei.snap.code.ui.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class BigModelConfigurable implements Configurable {
    private SettingsPanel settingsPanel;

    @NlsContexts.ConfigurableName
    @Override
    public String getDisplayName() {
        return I18nBundle.message("code.generation.configurable.display.name");
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        settingsPanel = new SettingsPanel();
        return settingsPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        return settingsPanel.isModified();
    }

    @Override
    public void apply() {
        this.settingsPanel.apply();
    }

    @Override
    public void reset() {
        // The reset is skipped when nothing changed, so an untouched page is not reloaded.
        if (settingsPanel.isModified()) {
            settingsPanel.reset();
        }
    }
}
