/*
 * Lazily builds one shared holder for the C++ and C engine rule-set configurations, each wrapping
 * its own rule-set observer and SARIF adapter. Callers pass a Language, and each accessor switches
 * on it to pick the C++ or C configuration. An unsupported language gets an empty list from
 * getRuleList but an UnSupportedLanguageException from the adapter and observer lookups.
 */
package com.huawei.fixbot.server.codearts.conf.cdt;

import com.huawei.fixbot.EngineInfos;
import com.huawei.fixbot.codecheck.adapter.CodeCheckSarifAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.exception.UnSupportedLanguageException;

import java.util.ArrayList;
import java.util.List;

/**
 * FixBot engine加载器ruleSet, rule, sarifAdapter配置类
 */
public class FixBotEngineCxxConfig {
    /**
     * Created on the first getInstance call and reused afterwards; nothing in the class resets it.
     */
    private static FixBotEngineCxxConfig instance;

    private final WeCodeCdtRuleSetConfig cppRuleSetConfig;
    private final WeCodeCdtRuleSetConfig cRuleSetConfig;

    /**
     * 构造函数
     */
    private FixBotEngineCxxConfig() {
        // Each configuration gets its own observer built from the matching engine info, so the C
        // and C++ rule sets are loaded and kept independently.
        cppRuleSetConfig = new WeCodeCdtRuleSetConfig(new WeCodeCdtEngineRuleSetObserver(EngineInfos.CDT_CPP));
        cRuleSetConfig = new WeCodeCdtRuleSetConfig(new WeCodeCdtEngineRuleSetObserver(EngineInfos.CDT_C));
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static synchronized FixBotEngineCxxConfig getInstance() {
        if (null == instance) {
            // The synchronized method holds the class lock here, so concurrent first calls still
            // produce a single instance.
            instance = new FixBotEngineCxxConfig();
        }
        return instance;
    }

    /**
     * 根据源码型获取规则list
     *
     * @param language 源码型
     * @return 已启用的规则名称列表
     */
    public List<String> getRuleList(Language language) {
        // A null language makes the switch throw NullPointerException; any constant other than CPP
        // or C returns a fresh empty list rather than an exception.
        switch (language) {
            case CPP:
                return cppRuleSetConfig.getEnabledCheckers();
            case C:
                return cRuleSetConfig.getEnabledCheckers();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 根据源码类型获取sarifAdapter
     *
     * @param language 源码类型
     * @return SarifAdapter
     * @throws UnSupportedLanguageException 当传入的语言不是C/C++时, 抛出异常
     */
    public CodeCheckSarifAdapter getSarifAdapter(Language language) throws UnSupportedLanguageException {
        // Same dispatch as getRuleList, but an unsupported language throws instead of falling back
        // to an empty result.
        switch (language) {
            case CPP:
                return cppRuleSetConfig.getAdapter();
            case C:
                return cRuleSetConfig.getAdapter();
            default:
                throw new UnSupportedLanguageException(language);
        }
    }

    /**
     * 根据源码类型获取规则/规则集解析器
     *
     * @param language 源码类型
     * @return 规则/规则集解析器
     * @throws UnSupportedLanguageException 当传入的语言不是C/C++时, 抛出异常
     */
    public WeCodeCdtEngineRuleSetObserver getEngineRuleSetObserver(Language language) throws UnSupportedLanguageException {
        switch (language) {
            case CPP:
                return cppRuleSetConfig.getObserver();
            case C:
                return cRuleSetConfig.getObserver();
            default:
                throw new UnSupportedLanguageException(language);
        }
    }

    /**
     * 获取所有规则/规则集解析器
     *
     * @return 规则/规则集解析器列表
     */
    public List<WeCodeCdtEngineRuleSetObserver> getEngineRuleSetObserverList() {
        // Returns an unmodifiable list with the C++ observer first and the C observer second.
        return List.of(cppRuleSetConfig.getObserver(), cRuleSetConfig.getObserver());
    }

    /**
     * C++规则集配置表实例
     *
     * @return C++规则集配置表实例
     */
    public WeCodeCdtRuleSetConfig getCppRuleSetConfig() {
        return cppRuleSetConfig;
    }

    /**
     * C规则集配置表实例
     *
     * @return C规则集配置表实例
     */
    public WeCodeCdtRuleSetConfig getCRuleSetConfig() {
        return cRuleSetConfig;
    }
}
