/*
 * Keeps one rule-set configuration for the SecA C++ engine and one for the SecA C engine, each
 * with an observer built from that engine's name and language. getInstance builds both on its
 * first call, and getRuleList and the observer list then read them.
 */
package com.huawei.fixbot.server.codearts.conf.seca;

import com.huawei.fixbot.EngineInfos;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetConfig;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.common.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * SecA engine加载器ruleSet配置类, C和C++各一个规则集
 */
public class SecACxxConfig {
    /**
     * Lazily created singleton; only getInstance writes this field, under the class lock.
     */
    private static SecACxxConfig instance;

    private final CodeCheckRuleSetConfig<CodeCheckRuleSetObserver> cppRuleSetConfig;
    private final CodeCheckRuleSetConfig<CodeCheckRuleSetObserver> cRuleSetConfig;

    /**
     * Runs only from getInstance, and both fields are final, so each engine keeps the same
     * configuration for the life of the instance.
     */
    private SecACxxConfig() {
        cppRuleSetConfig = new CodeCheckRuleSetConfig<>(new CodeCheckRuleSetObserver(
                EngineInfos.SEC_A_CPP.getEngineName(), EngineInfos.SEC_A_CPP.getLanguage()));
        cRuleSetConfig = new CodeCheckRuleSetConfig<>(new CodeCheckRuleSetObserver(
                EngineInfos.SEC_A_C.getEngineName(), EngineInfos.SEC_A_C.getLanguage()));
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static synchronized SecACxxConfig getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (null == instance) {
            instance = new SecACxxConfig();
        }
        return instance;
    }

    /**
     * 根据源码型获取规则list
     *
     * @param language 源码型
     * @return 已启用的规则名称列表, C/C++以外为空
     */
    public List<String> getRuleList(Language language) {
        // A null language makes the switch throw NullPointerException before any case is chosen.
        switch (language) {
            case CPP:
                return cppRuleSetConfig.getEnabledCheckers();
            case C:
                return cRuleSetConfig.getEnabledCheckers();
            default:
                // Each call returns a new mutable list, so a caller that adds to it changes
                // nothing shared.
                return new ArrayList<>();
        }
    }

    /**
     * 获取所有规则/规则集解析器
     *
     * @return 规则/规则集解析器列表, C++在前
     */
    public List<CodeCheckRuleSetObserver> getEngineRuleSetObserverList() {
        // List.of gives an unmodifiable list and throws NullPointerException if either observer is
        // null.
        return List.of(cppRuleSetConfig.getObserver(), cRuleSetConfig.getObserver());
    }
}
