package com.huawei.fixbot.common.rules.imp;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.rules.EngineRuleSetConfig;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixBot rule set configuration
 **/
public class FixBotRuleSetConfig<Observer extends FixBotRuleSetObserver> extends EngineRuleSetConfig<JsonConfiguration, List<String>, Observer, SarifAdapter> {
    private static final Logger log = LoggerFactory.getLogger(FixBotRuleSetConfig.class);

    public FixBotRuleSetConfig(Observer observer) {
        // Each config gets its own SarifAdapter instance.
        super(observer, new SarifAdapter());
    }

    /**
     * getEnabledCheckers Obtain a list of allowed check item names (structure after subscription to ruleset change issue)
     * @return List<String>
     */
    @Override
    public List<String> getEnabledCheckers() {
        // With FixBotRuleSetObserver this is its live internal list, which changes when the
        // observer receives a new configuration.
        return getObserver().getProcessedResult();
    }

    /**
     * parse Parse a SARIF report into code actions
     *
     * @param sarifSchema210 SARIF report
     * @param cachedUri name of the file to check
     * @param checkedUri name of the file with errors
     * @return List<CodeAction>
     */
    @Override
    public List<CodeAction> parse(SarifSchema210 sarifSchema210, String cachedUri, String checkedUri) {
        // The adapter receives the observer itself, so parsing reflects whatever rule set the
        // observer holds at call time.
        return adapter.parse(sarifSchema210, cachedUri, checkedUri, observer);
    }
}
