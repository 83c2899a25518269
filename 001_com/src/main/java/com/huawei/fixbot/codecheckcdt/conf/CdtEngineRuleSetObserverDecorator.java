/*
 * Deprecated interface form of the same decoration. Its default update forwards the data to
 * getEngineRuleSetObserver and then writes getJsonConfiguration to the config file for that
 * configuration's language.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.codecheckcdt.CodeCheckCdtUtil;
import com.huawei.fixbot.codecheckcdt.adapter.CdtConfigAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

/**
 * 在EngineRuleSetObserver 走FixBot流程的基础上, 同步为cdt能读取到的配置数据
 *
 */
@Deprecated
public interface CdtEngineRuleSetObserverDecorator<T, R, DecoratedObserver extends EngineRuleSetObserver<T, R>>
    extends Observer<T> {
    /**
     * Must return the wrapped observer; it is called on every update, before the write.
     */
    DecoratedObserver getEngineRuleSetObserver();

    /**
     * 在EngineRuleSetObserver 走FixBot流程的基础上, 同步为cdt能读取到的配置数据。
     *
     */
    @Override
    default void update(T data) {
        getEngineRuleSetObserver().update(data);
        JsonConfiguration jsonConfiguration = getJsonConfiguration();
        // 进行cdt的写入
        String configPath = CodeCheckCdtUtil.getConfigFilePath(Language.getLanguage(jsonConfiguration.language));
        CdtConfigAdapter.writeRuleSettings(configPath, jsonConfiguration);
    }

    /**
     * Must not return null, because update reads its language field directly.
     */
    JsonConfiguration getJsonConfiguration();
}
