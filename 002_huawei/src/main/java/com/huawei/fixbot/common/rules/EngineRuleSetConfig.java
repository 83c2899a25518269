/*
 * Abstract pairing of a rule-set observer with a SARIF adapter for one engine. Subclasses report
 * the enabled checkers and turn a SARIF report into code actions.
 */
package com.huawei.fixbot.common.rules;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.common.adapter.SarifAdapter;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule set configuration of an engine, combining its observer and SARIF adapter
 **/
public abstract class EngineRuleSetConfig<T, R, ObserverClass extends EngineRuleSetObserver<T, R>, Adapter extends SarifAdapter> {
    private static final Logger log = LoggerFactory.getLogger(EngineRuleSetConfig.class);
    /**
     * Set once at construction; subclasses read the checker result it has processed.
     */
    protected final ObserverClass observer;
    protected final Adapter adapter;

    public EngineRuleSetConfig(ObserverClass observer, Adapter adapter) {
        this.observer = observer;
        this.adapter = adapter;
    }

    public abstract List<String> getEnabledCheckers();

    /**
     * cachedUri names the file that was checked and checkedUri the file the findings point to.
     */
    public abstract List<CodeAction> parse(SarifSchema210 sarifSchema210, String cachedUri, String checkedUri);

    public ObserverClass getObserver() {
        return observer;
    }

    public Adapter getAdapter() {
        return adapter;
    }
}
