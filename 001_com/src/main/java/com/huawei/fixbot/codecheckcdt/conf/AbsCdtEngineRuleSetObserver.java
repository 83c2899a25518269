/*
 * Decorates another rule-set observer: each update goes to the wrapped observer first, then the
 * configuration from the subclass is written to the engine config file for its language. Engine
 * name and language are copied from the wrapped observer when it is constructed.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.codecheckcdt.CodeCheckCdtUtil;
import com.huawei.fixbot.codecheckcdt.adapter.CdtConfigAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

/**
 * 将EngineRuleSetObserver 适配到 CDT 平台
 *
 */

public abstract class AbsCdtEngineRuleSetObserver<T, R, DecoratedObserver extends EngineRuleSetObserver<T, R>>
        extends EngineRuleSetObserver<T, R> {
    protected DecoratedObserver decoratedObserver;

    public AbsCdtEngineRuleSetObserver(DecoratedObserver decoratedObserver) {
        // The wrapped observer must be non-null, since its getters run before it is stored.
        super(decoratedObserver.getEngineName(), decoratedObserver.getLanguage());
        this.decoratedObserver = decoratedObserver;
    }

    @Override
    public void update(T data) {
        // The wrapped observer handles the data before the write; the boolean result of
        // writeRuleSettings is ignored.
        decoratedObserver.update(data);
        JsonConfiguration jsonConfiguration = getJsonConfiguration();
        // 进行cdt的写入
        String configPath = CodeCheckCdtUtil.getConfigFilePath(Language.getLanguage(jsonConfiguration.language));
        CdtConfigAdapter.writeRuleSettings(configPath, jsonConfiguration);
    }

    /**
     * Must return a non-null configuration, because update reads its language field without a
     * check.
     */
    public abstract JsonConfiguration getJsonConfiguration();

    public DecoratedObserver getDecoratedObserver() {
        return decoratedObserver;
    }
}
