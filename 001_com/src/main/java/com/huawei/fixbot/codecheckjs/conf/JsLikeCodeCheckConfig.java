/*
 * Holds one rule-set config for each JS-like language, each wrapping an observer named CodeMars.
 * getConfigByLanguage chooses the config that matches a Language and returns empty for any
 * language outside the three. getEngineRuleSetObserverList gathers the three observers in
 * JavaScript, TypeScript, ArkTS order. The configs are public static fields, so every caller
 * shares the same instances, and reassigning one changes what both methods return from then on.
 */
package com.huawei.fixbot.codecheckjs.conf;

import com.huawei.fixbot.codecheck.CodeCheckRuleSetConfig;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.common.Language;

import java.util.List;
import java.util.Optional;

public class JsLikeCodeCheckConfig {
    public static CodeCheckRuleSetConfig<CodeCheckRuleSetObserver> jsConfig = 
        new CodeCheckRuleSetConfig<>(new CodeCheckRuleSetObserver("CodeMars", Language.JAVASCRIPT));
    public static CodeCheckRuleSetConfig<CodeCheckRuleSetObserver> tsConfig = 
        new CodeCheckRuleSetConfig<>(new CodeCheckRuleSetObserver("CodeMars", Language.TYPESCRIPT));
    public static CodeCheckRuleSetConfig<CodeCheckRuleSetObserver> arktsConfig = 
        new CodeCheckRuleSetConfig<>(new CodeCheckRuleSetObserver("CodeMars", Language.ARKTS));

    public JsLikeCodeCheckConfig() {
    }

    /**
     * For example, JAVASCRIPT yields jsConfig, while JAVA, CPP or OTHER yield an empty Optional,
     * so callers must check presence.
     */
    public static Optional<CodeCheckRuleSetConfig<CodeCheckRuleSetObserver>> getConfigByLanguage(Language lang) {
        Optional<CodeCheckRuleSetConfig<CodeCheckRuleSetObserver>> ret;
        switch (lang) {
            case JAVASCRIPT:
                ret = Optional.of(jsConfig);
                break;
            case TYPESCRIPT:
                ret = Optional.of(tsConfig);
                break;
            case ARKTS:
                ret = Optional.of(arktsConfig);
                break;
            default:
                ret = Optional.empty();
                break;
        }
        return ret;
    }

    public static List<CodeCheckRuleSetObserver> getEngineRuleSetObserverList() {
        // List.of gives an unmodifiable list and throws NullPointerException if any observer is
        // null.
        return List.of(jsConfig.getObserver(), tsConfig.getObserver(), arktsConfig.getObserver());
    }
}
