package com.huawei.fixbot.common.rules;

import com.huawei.fixbot.common.Language;

/**
 * abstract EngineRuleSetObserver
 **/
public abstract class EngineRuleSetObserver<T, R> implements Observer<T> {

    /**
     * Both values are set once at construction. Subclasses use them to filter which configurations
     * and checkers they accept.
     */
    protected String engineName;
    protected Language language;

    /**
     * Constructor to initialize the engine name and language type corresponding to the observer rule
     * @param language java/c++/javascript
     * @param engineName CodeBot/openscan/...
     */
    public EngineRuleSetObserver(String engineName, Language language) {
        this.engineName = engineName;
        this.language = language;
    }

    /**
     * R is derived from the most recent configuration received through update.
     */
    public abstract R getProcessedResult();

    public String getEngineName() {
        return engineName;
    }

    public Language getLanguage() {
        return language;
    }
}
