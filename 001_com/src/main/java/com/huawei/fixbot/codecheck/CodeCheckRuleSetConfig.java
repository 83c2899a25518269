/*
 * Rule-set configuration for the code-check engine. Its enabled checkers are the names of the
 * rules its observer currently holds as enabled, and its SARIF results are turned into LSP code
 * actions by a CodeCheckSarifAdapter built on the same observer.
 */
package com.huawei.fixbot.codecheck;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheck.adapter.CodeCheckSarifAdapter;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.rules.EngineRuleSetConfig;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.lsp4j.CodeAction;

@Slf4j
public class CodeCheckRuleSetConfig<Observer extends CodeCheckRuleSetObserver>
    extends EngineRuleSetConfig<List<RuleNodeInfo>, Map<String, RuleNodeInfo>, Observer, CodeCheckSarifAdapter> {

    public CodeCheckRuleSetConfig(Observer observer) {
        // The adapter is given the same observer, so it works from whatever rule set later updates
        // produce.
        super(observer, new CodeCheckSarifAdapter(observer));
    }

    @Override
    public List<String> getEnabledCheckers() {
        EngineRuleSetObserver<List<RuleNodeInfo>, Map<String, RuleNodeInfo>> observer = getObserver();
        // Copying the keys into a new list detaches the result from the observer's map, which is
        // cleared on every update.
        return new ArrayList<>(observer.getProcessedResult().keySet());
    }

    @Override
    public List<CodeAction> parse(SarifSchema210 sarifSchema210, String cachedUri, String checkedUri) {
        return adapter.parse(sarifSchema210, cachedUri, checkedUri);
    }
}
