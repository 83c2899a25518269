/*
 * Adapts a CodeCheckRuleSetObserver, built from an engine's name and language, to the CDT observer
 * base, and answers both overridden queries by delegating to that wrapped observer.
 */
package com.huawei.fixbot.server.codearts.conf.cdt;

import com.huawei.fixbot.EngineInfos;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheck.config.ConfigAdapter;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.codecheckcdt.conf.AbsCdtEngineRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.util.List;
import java.util.Map;

/**
 * FixBot engine规则/规则集解析器
 */
public class WeCodeCdtEngineRuleSetObserver extends
        AbsCdtEngineRuleSetObserver<List<RuleNodeInfo>, Map<String, RuleNodeInfo>, CodeCheckRuleSetObserver> {
    /**
     * 构造函数
     *
     * @param engineInfos engine信息
     */
    public WeCodeCdtEngineRuleSetObserver(EngineInfos engineInfos) {
        super(new CodeCheckRuleSetObserver(engineInfos.getEngineName(), engineInfos.getLanguage()));
    }

    @Override
    public JsonConfiguration getJsonConfiguration() {
        // The JSON configuration is derived from the wrapped observer by ConfigAdapter rather than
        // stored in this class.
        return ConfigAdapter.parse(decoratedObserver);
    }

    @Override
    public Map<String, RuleNodeInfo> getProcessedResult() {
        return decoratedObserver.getProcessedResult();
    }
}
