package com.huawei.utcore.common.ui.setting;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

/**
 * The unit-test settings page in the settings tree (applicationConfigurable with this provider): the page of the
 * first UTBotConfigProvider extension that can create one.
 */
public class UTBotConfigurableProvider extends ConfigurableProvider {
    @Override
    public boolean canCreateConfigurable() {
        return UTBotConfigProvider.EP_NAME.getExtensionList().stream()
                .anyMatch(UTBotConfigProvider::canCreateConfigurable);
    }

    @Override
    public Configurable createConfigurable() {
        return UTBotConfigProvider.EP_NAME.getExtensionList().stream()
                .filter(UTBotConfigProvider::canCreateConfigurable)
                .findFirst()
                .map(UTBotConfigProvider::createConfigurable)
                .orElse(null);
    }
}
