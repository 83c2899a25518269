/*
 * Interface form of the clang-tidy observer wrapper. Its default update forwards the data to the
 * observer from getEngineRuleSetObserver, then writes clang-tidy settings for C or C++ into a
 * per-language temp folder and refreshes the clang-format file from the template directory.
 * Implementers supply the wrapped observer, the JSON configuration, the template directory and the
 * project root path.
 */
package com.huawei.fixbot.clangtidy.conf;

import com.huawei.fixbot.clangformat.ClangformatUtils;
import com.huawei.fixbot.clangtidy.adapter.ClangtidyConfigAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.io.File;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public interface ClangTidyRuleSetObserverDecorator<T, R, E extends EngineRuleSetObserver<T, R>> extends Observer<T> {
    Logger LOGGER = LogManager.getLogger(ClangTidyRuleSetObserverDecorator.class);

    @Override
    default void update(T data) {
        // The wrapped observer is updated first, so getJsonConfiguration, called next, runs after
        // it has seen the new data.
        getEngineRuleSetObserver().update(data);
        JsonConfiguration jsonConfiguration = getJsonConfiguration();

        updateClangTidyRuleConfigFile(jsonConfiguration);
        ClangformatUtils.updateFormatConfigFile(getTemplateFileDir(), jsonConfiguration);
    }

    E getEngineRuleSetObserver();

    JsonConfiguration getJsonConfiguration();

    default void updateClangTidyRuleConfigFile(JsonConfiguration jsonConfiguration) {
        LOGGER.info("updateClangTidyRuleConfigFile with language {}", jsonConfiguration.language);

        Language language = Language.getLanguage(jsonConfiguration.language);
        // Any language other than C and C++ leaves no clang-tidy file written, though update still
        // refreshes the clang-format file.
        if (language!= Language.CPP && language != Language.C) {
            // 不处理除C/C++外的语言
            return;
        }

        long enabledRuleCount = jsonConfiguration.rules == null ? 0 :
                Arrays.stream(jsonConfiguration.rules).filter(x -> x.enabled).count();
        LOGGER.info("Clang tidy has enabled {} rules", enabledRuleCount);

        File fileDir = new File(EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + language.getName());

        // A failed mkdirs is only logged; the write below is still attempted with this path.
        if (!fileDir.exists()) {
            boolean isSuccessFully = fileDir.mkdirs();
            LOGGER.info("create dir {} status:{}", fileDir.getPath(), isSuccessFully);
        }

        // 写入clang tidy配置表
        ClangtidyConfigAdapter.writeRuleSettings(getTemplateFileDir(),
                fileDir.getPath(), jsonConfiguration, getRootPath());
    }

    String getTemplateFileDir();

    String getRootPath();

}
