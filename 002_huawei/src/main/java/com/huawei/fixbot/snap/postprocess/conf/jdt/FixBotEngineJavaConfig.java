/*
 * Holds one lazily created, process-wide rule-set configuration for the Java engine. The private
 * constructor wraps a FixBotRuleSetObserver, tagged "fixbotengine-java" and the Java language, in
 * a FixBotRuleSetConfig, and every accessor reads through that config. Callers get the shared
 * object from getInstance, then fetch the observer, the SARIF adapter and the enabled checker IDs
 * from it.
 */
package com.huawei.fixbot.snap.postprocess.conf.jdt;

import com.huawei.fixbot.codecheckjdt.EngineInfos;
import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetConfig;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;

import java.util.List;

/**
 * FixBot Java引擎的规则集配置
 * 此类用于关联FixBot 自定义检查器和规则的映射关系
 */
public class FixBotEngineJavaConfig {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static FixBotEngineJavaConfig instance;
    private final FixBotRuleSetConfig<FixBotRuleSetObserver> ruleSetConfig;

    private FixBotEngineJavaConfig() {
        FixBotRuleSetObserver fixBotRuleSetObserver = new FixBotRuleSetObserver("fixbotengine-java",
                EngineInfos.LANGUAGE_JAVA);
        ruleSetConfig = new FixBotRuleSetConfig<>(fixBotRuleSetObserver);
    }

    /**
     * 单例获取instance
     *
     * @return FixBotEngineJavaConfig 单例
     */
    public static synchronized FixBotEngineJavaConfig getInstance() {
        // Because getInstance is synchronized, two threads making the first call at once cannot
        // build two configs, so every caller shares one observer and one checker list.
        if (instance == null) {
            instance = new FixBotEngineJavaConfig();
        }
        return instance;
    }

    /**
     * getObserver获取observer
     *
     * @return FixBotRuleSetObserver 规则集观察者
     */
    public FixBotRuleSetObserver getObserver() {
        return ruleSetConfig.getObserver();
    }

    /**
     * getSarifAdapter 获取sarif-json适配器
     *
     * @return SarifAdapter sarif-json适配器
     */
    public SarifAdapter getSarifAdapter() {
        return ruleSetConfig.getAdapter();
    }

    /**
     * getEnabledCheckers 获取enabledCheckers
     *
     * @return List<String> 规则检查器ID名称
     */
    public List<String> getEnabledCheckers() {
        // Goes through getRuleSetConfig rather than the field directly, but both reach the same
        // object.
        return getRuleSetConfig().getEnabledCheckers();
    }

    /**
     * getRuleSetConfig 获取ruleSetConfig
     *
     * @return FixBotRuleSetConfig<FixBotRuleSetObserver> 规则检查器配置
     */
    public FixBotRuleSetConfig<FixBotRuleSetObserver> getRuleSetConfig() {
        return ruleSetConfig;
    }
}
