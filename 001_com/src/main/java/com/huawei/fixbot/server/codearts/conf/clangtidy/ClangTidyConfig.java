/*
 * Lazily builds one shared holder for the clang-tidy C++ and C rule-set configurations, each with
 * its own observer and SARIF adapter. Both observers receive the same clang-format config
 * directory and root path from EnvConsts. Every lookup switches on a Language to pick the C++ or C
 * configuration. getRuleList answers an unsupported language with an empty list, while the
 * adapter, observer and rule-set lookups throw UnSupportedLanguageException.
 */
package com.huawei.fixbot.server.codearts.conf.clangtidy;

import com.huawei.fixbot.EngineInfos;
import com.huawei.fixbot.codecheck.adapter.CodeCheckSarifAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.exception.UnSupportedLanguageException;
import com.huawei.fixbot.server.codearts.common.EnvConsts;

import java.util.ArrayList;
import java.util.List;

/**
 * FixBot engine加载器ruleSet, rule, sarifAdapter配置类
 */
public class ClangTidyConfig {
    /**
     * Built from the EnvConsts of the first getInstance call; later calls return it unchanged.
     */
    private static ClangTidyConfig instance;

    private final ClangTidyRuleSetConfig cppRuleSetConfig;
    private final ClangTidyRuleSetConfig cRuleSetConfig;

    /**
     * 构造函数
     */
    private ClangTidyConfig(EnvConsts envConsts) {
        // Both configurations read the same two paths from envConsts; only the engine info differs
        // between them.
        cppRuleSetConfig =
                new ClangTidyRuleSetConfig(new ClangTidyRuleSetObserver(EngineInfos.CLANG_TIDY_CPP,
                        envConsts.getClangFormatConfigDir(), envConsts.getRootPath()));
        cRuleSetConfig =
                new ClangTidyRuleSetConfig(new ClangTidyRuleSetObserver(EngineInfos.CLANG_TIDY_C,
                        envConsts.getClangFormatConfigDir(), envConsts.getRootPath()));
    }

    /**
     * 获取实例
     *
     * @param envConsts 环境变量
     * @return 实例
     */
    public static synchronized ClangTidyConfig getInstance(EnvConsts envConsts) {
        // The envConsts argument matters only while the instance is still null; on later calls it
        // is ignored, so a different environment passed afterwards has no effect.
        if (null == instance) {
            instance = new ClangTidyConfig(envConsts);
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
        // A null language makes the switch throw NullPointerException; constants other than CPP
        // and C yield a fresh empty list instead of an exception.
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
        // Same language dispatch as getRuleList, but an unsupported language throws instead of
        // returning a default.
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
    public ClangTidyRuleSetObserver getEngineRuleSetObserver(Language language) throws UnSupportedLanguageException {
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
    public List<ClangTidyRuleSetObserver> getEngineRuleSetObserverList() {
        // Returns an unmodifiable list with the C++ observer first, then the C observer.
        return List.of(cppRuleSetConfig.getObserver(), cRuleSetConfig.getObserver());
    }

    /**
     * 根据源码类型获取规则集配置表
     *
     * @param language 源码类型
     * @return 规则集配置表
     * @throws UnSupportedLanguageException 当传入的语言不是C/C++时, 抛出异常
     */
    public ClangTidyRuleSetConfig getRuleSetConfig(Language language) throws UnSupportedLanguageException {
        // Unlike getCppRuleSetConfig and getCRuleSetConfig, this picks the configuration by
        // language and rejects anything else with UnSupportedLanguageException.
        switch (language) {
            case CPP:
                return cppRuleSetConfig;
            case C:
                return cRuleSetConfig;
            default:
                throw new UnSupportedLanguageException(language);
        }
    }

    /**
     * C++规则集配置表实例
     *
     * @return C++规则集配置表实例
     */
    public ClangTidyRuleSetConfig getCppRuleSetConfig() {
        return cppRuleSetConfig;
    }

    /**
     * C规则集配置表实例
     *
     * @return C规则集配置表实例
     */
    public ClangTidyRuleSetConfig getCRuleSetConfig() {
        return cRuleSetConfig;
    }
}
