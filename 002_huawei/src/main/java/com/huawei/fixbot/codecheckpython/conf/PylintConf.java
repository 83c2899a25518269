/*
 * Keeps one shared rule-set observer for Pylint on Python and passes each configuration update on
 * to the PylintRunner singleton. The superclass update runs first. The runner is then handed the
 * configuration read back through getJsonConfiguration, and it rebuilds its enabled rules and
 * restarts its process from that.
 */
package com.huawei.fixbot.codecheckpython.conf;

import com.huawei.fixbot.codecheckpython.pylint.PylintRunner;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

/**
 * Pylint configuration (this is a singleton)
 */
@Deprecated
public class PylintConf extends FixBotRuleSetObserver {
    private static final String ENGINE_NAME = "Pylint";

    private static final Language LANGUAGE = Language.PYTHON;

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final PylintConf INSTANCE = new PylintConf();

    private PylintConf() {
        super(ENGINE_NAME, LANGUAGE);
    }

    public static PylintConf getInstance() {
        return INSTANCE;
    }

    /**
     * update configuration and pass it on to the pylint runner
     *
     * @param jsonConfiguration jsonConfiguration
     */
    @Override
    public void updateConfiguration(JsonConfiguration jsonConfiguration) {
        super.updateConfiguration(jsonConfiguration);
        PylintRunner pylintRunner = PylintRunner.getInstance();
        pylintRunner.setConfiguration(getInstance().getJsonConfiguration());
    }
}
