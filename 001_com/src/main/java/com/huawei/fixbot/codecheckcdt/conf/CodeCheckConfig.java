/*
 * Deprecated observer that runs the inherited configuration update. It then writes the
 * configuration to the engine config file, but only when the configuration's language matches its
 * own. Subclasses fix the language, and the engine name is always fixbotengine-cxx.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.codecheckcdt.CodeCheckCdtUtil;
import com.huawei.fixbot.codecheckcdt.adapter.CdtConfigAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

@Deprecated
public abstract class CodeCheckConfig extends FixBotRuleSetObserver {
    public static final String ENGINE_NAME = "fixbotengine-cxx";

    public CodeCheckConfig(Language language) {
        super(ENGINE_NAME, language);
    }

    /**
     * Override the update configuration method so that the engine configuration is same with FixBot
     * configuration.
     */
    @Override
    public void updateConfiguration(JsonConfiguration jsonConfiguration) {
        super.updateConfiguration(jsonConfiguration);
        // Whitespace around the language value is trimmed; a configuration for another language
        // gets only the superclass update.
        if (language != Language.getLanguage(jsonConfiguration.language.trim())) {
            return;
        }
        String configPath = CodeCheckCdtUtil.getConfigFilePath(Language.getLanguage(jsonConfiguration.language.trim()));
        CdtConfigAdapter.writeRuleSettings(configPath, jsonConfiguration);
    }
}
