/*
 * Exposes the general plugin settings page for one project. createComponent builds a
 * GeneralSettingPanel bound to that project, and the change-detection, save and reset callbacks
 * delegate to it. While no panel exists, they do nothing or report unmodified, which covers both
 * the time before the first createComponent and the time after disposeUIResources.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.panel.GeneralSettingPanel;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * general setting page
 *
 */
public class GeneralConfigurable implements SearchableConfigurable {

    private static final String ID = "CodeElf.Plugin";

    private GeneralSettingPanel generalSettingPanel;
    /**
     * Project given at construction and handed to each new panel.
     */
    private final Project project;

    public GeneralConfigurable(Project project) {
        this.project = project;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
        return I18nBundle.message("plugin.setting.display.name");
    }

    /**
     * @return setting ID
     */
    @Override
    public @NotNull String getId() {
        return ID;
    }

    @Override
    public @Nullable String getHelpTopic() {
        return null;
    }

    /**
     * @link Configurable.createComponent
     */
    @Override
    public @Nullable JComponent createComponent() {
        // Each call replaces the previous panel, so the dialog's later callbacks act on the most
        // recently created form.
        generalSettingPanel = new GeneralSettingPanel(project);
        return generalSettingPanel.getRootPanel();
    }

    /**
     * @link Configurable.isModified
     */
    @Override
    public boolean isModified() {
        if (generalSettingPanel != null) {
            return generalSettingPanel.isModified();
        }
        return false;
    }

    /**
     * @link Configurable.apply
     */
    @Override
    public void apply() {
        if (generalSettingPanel != null) {
            generalSettingPanel.apply();
        }
    }

    /**
     * @link Configurable.reset
     */
    @Override
    public void reset() {
        if (generalSettingPanel != null) {
            generalSettingPanel.reset();
        }
    }

    /**
     * @link Configurable.disposeUIResources
     */
    @Override
    public void disposeUIResources() {
        // Releases the panel; isModified then reports false until createComponent runs again.
        generalSettingPanel = null;
    }
}
