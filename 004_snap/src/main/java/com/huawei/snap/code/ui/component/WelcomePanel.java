/*
 * Empty panel whose placeholder text is the localized "welcome.to.codemate" message, with the
 * plugin's name filled in.
 */
package com.huawei.snap.code.ui.component;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ui.components.JBPanelWithEmptyText;

public class WelcomePanel extends JBPanelWithEmptyText {
    public WelcomePanel() {
        this.getEmptyText().setText(I18nBundle.message("welcome.to.codemate", PluginInfoUtils.getPluginName()));
    }
}
