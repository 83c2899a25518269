/*
 * Binds an observer type and a SarifAdapter type together as an engine rule-set configuration; the
 * constructor only passes both to EngineRuleSetConfig. The bounds require the observer to be an
 * AbsCdtEngineRuleSetObserver that wraps an observer with the same T and R.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.rules.EngineRuleSetConfig;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将 AbsCdtEngineRuleSetObserver 和 SarifAdapter 适配到一起
 *
 */

public abstract class AbsCdtRuleSetConfig<
    T,
    R,
    DecoratedObserver extends EngineRuleSetObserver<T, R>,
    ObserverClass extends AbsCdtEngineRuleSetObserver<T, R, DecoratedObserver>,
    AdapterClass extends SarifAdapter>
    extends EngineRuleSetConfig<T, R, ObserverClass, AdapterClass> {
    private static final Logger log = LoggerFactory.getLogger(AbsCdtRuleSetConfig.class);

    public AbsCdtRuleSetConfig(ObserverClass observer, AdapterClass adapter) {
        super(observer, adapter);
    }
}
