package com.huawei.codeelf.common.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;

import com.intellij.openapi.options.SearchableConfigurable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parent settings page of the plug-in: the chat, general and code-completion pages sit under it.
 * It shows the plug-in name and holds no settings of its own.
 */
public class CodeElfConfigurable implements SearchableConfigurable {
    private static final String ID = "CodeElf";

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
        return PluginInfoUtils.getPluginName();
    }

    @Override
    public @NotNull String getId() {
        return ID;
    }

    @Override
    public @Nullable String getHelpTopic() {
        return null;
    }

    @Override
    public @Nullable JComponent createComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(I18nBundle.message("welcome.to.codemate", PluginInfoUtils.getPluginName())),
            BorderLayout.NORTH);
        return panel;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
    }
}
