/*
 * Abstract base that pairs a clang-tidy rule-set observer, itself wrapping another engine
 * observer, with a SARIF adapter. The constructor only forwards both to EngineRuleSetConfig, and
 * subclasses choose the concrete type parameters.
 */
package com.huawei.fixbot.clangtidy.conf;

import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.rules.EngineRuleSetConfig;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbsClangTidyRuleSetConfig<T, R,
                DecoratedObserver extends EngineRuleSetObserver<T, R>,
                ObserverClass extends AbsClangTidyRuleSetObserver<T, R, DecoratedObserver>,
                AdapterClass extends SarifAdapter>
                extends EngineRuleSetConfig<T, R, ObserverClass, AdapterClass> {
    public AbsClangTidyRuleSetConfig(ObserverClass observer, AdapterClass adapter) {
        super(observer, adapter);
    }
}
