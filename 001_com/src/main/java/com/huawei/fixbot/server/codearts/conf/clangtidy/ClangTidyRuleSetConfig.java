/*
 * Pairs one ClangTidyRuleSetObserver with a CodeCheckSarifAdapter built over the observer's
 * wrapped CodeCheckRuleSetObserver. Enabled checkers are read from the observer's processed rule
 * map, and SARIF reports are turned into LSP code actions by the adapter.
 */
package com.huawei.fixbot.server.codearts.conf.clangtidy;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.clangtidy.conf.AbsClangTidyRuleSetConfig;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheck.adapter.CodeCheckSarifAdapter;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.CodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixBot engine加载器ruleSetList检测器
 */
public class ClangTidyRuleSetConfig extends
        AbsClangTidyRuleSetConfig<List<RuleNodeInfo>, Map<String, RuleNodeInfo>, CodeCheckRuleSetObserver,
                ClangTidyRuleSetObserver, CodeCheckSarifAdapter> {

    private static final Logger log = LoggerFactory.getLogger(ClangTidyRuleSetConfig.class);

    /**
     * 构造函数
     *
     * @param clangTidyRuleSetObserver 规则/规则集解析器实例
     */
    public ClangTidyRuleSetConfig(ClangTidyRuleSetObserver clangTidyRuleSetObserver) {
        // The adapter receives the wrapped observer from getDecoratedObserver, not the clang-tidy
        // decorator.
        super(clangTidyRuleSetObserver, new CodeCheckSarifAdapter(clangTidyRuleSetObserver.getDecoratedObserver()));
    }

    @Override
    public List<String> getEnabledCheckers() {
        EngineRuleSetObserver<List<RuleNodeInfo>, Map<String, RuleNodeInfo>> ruleSetObserver = getObserver();
        // Returns a new list of the map's keys, so changes by the caller leave the observer's map
        // untouched; the order follows the map, and an empty map gives an empty list.
        return new ArrayList<>(ruleSetObserver.getProcessedResult().keySet());
    }

    @Override
    public List<CodeAction> parse(SarifSchema210 sarifSchema210, String cachedUri, String checkedUri) {
        return adapter.parse(sarifSchema210, cachedUri, checkedUri);
    }
}
