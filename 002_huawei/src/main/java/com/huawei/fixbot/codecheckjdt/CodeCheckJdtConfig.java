package com.huawei.fixbot.codecheckjdt;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;

/**
 * Java Fixbot Engine Config
 */
@Deprecated
public class CodeCheckJdtConfig extends FixBotRuleSetObserver {

    private static final String ENGINE_NAME = "fixbotengine-java";

    private static final Language LANGUAGE = Language.JAVA;

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static final CodeCheckJdtConfig INSTANCE = new CodeCheckJdtConfig();

    /**
    * CodeCheckJdtConfig construction method
    */
    private CodeCheckJdtConfig() {
        // Same engine name string and language as EngineInfos; change both together.
        super(ENGINE_NAME, LANGUAGE);
    }

    /**
    * get the single instance.
    * @return the single instance.
    */
    public static CodeCheckJdtConfig getInstance() {
        return INSTANCE;
    }

}
