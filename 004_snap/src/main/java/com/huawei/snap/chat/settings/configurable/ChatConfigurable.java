/*
 * Adapts the chat settings panel to the IDE settings dialog. createComponent builds a fresh
 * ChatSettingPanel, and isModified, apply and reset forward to it only while it exists, so calls
 * made before createComponent or after disposeUIResources do nothing and report unmodified.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.panel.ChatSettingPanel;
import com.intellij.openapi.options.SearchableConfigurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * chat setting page
 *
 */
public class ChatConfigurable implements SearchableConfigurable {
    private static final String ID = "CodeElf.Chat";
    /**
     * Holds the panel from the latest createComponent call; null before the first call and after
     * disposal.
     */
    private ChatSettingPanel chatSettingPanel;

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
        return I18nBundle.message("chat.configurable.display.name");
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
        chatSettingPanel = new ChatSettingPanel();
        return chatSettingPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        if (chatSettingPanel != null) {
            return chatSettingPanel.isModified();
        }
        return false;
    }

    @Override
    public void apply() {
        if (chatSettingPanel != null) {
            chatSettingPanel.apply();
        }
    }

    @Override
    public void reset() {
        if (chatSettingPanel != null) {
            chatSettingPanel.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        // Dropping the reference is the only cleanup; later calls fall through the null checks.
        chatSettingPanel = null;
    }
}
