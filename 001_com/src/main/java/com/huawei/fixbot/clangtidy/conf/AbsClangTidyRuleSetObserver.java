/*
 * Wraps another engine rule-set observer. On each update it first lets that observer process the
 * data, then turns the resulting JSON configuration into clang-tidy and clang-format configuration
 * files. Subclasses supply the JSON configuration, the template directory and the project root.
 * The clang-tidy settings go to a per-language folder under the code-check temp directory, and
 * that step is skipped for languages other than C and C++.
 */
package com.huawei.fixbot.clangtidy.conf;

import com.huawei.fixbot.clangformat.ClangformatUtils;
import com.huawei.fixbot.clangtidy.adapter.ClangtidyConfigAdapter;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.io.File;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbsClangTidyRuleSetObserver<T, R, DecoratedObserver extends EngineRuleSetObserver<T, R>> extends EngineRuleSetObserver<T, R> {
    private static final Logger LOGGER = LogManager.getLogger(AbsClangTidyRuleSetObserver.class);

    private DecoratedObserver decoratedObserver;

    /**
     * Engine name and language are copied from the wrapped observer, so both report the same
     * engine and language.
     */
    public AbsClangTidyRuleSetObserver(DecoratedObserver decoratedObserver) {
        super(decoratedObserver.getEngineName(), decoratedObserver.getLanguage());
        this.decoratedObserver = decoratedObserver;
    }

    @Override
    public void update(T data) {
        // The wrapped observer is updated before getJsonConfiguration is called, so a subclass
        // that builds the configuration from that observer sees the new data.
        decoratedObserver.update(data);
        JsonConfiguration jsonConfiguration = getJsonConfiguration();

        updateClangTidyRuleConfigFile(jsonConfiguration);
        // The clang-format step runs with the same template directory even when the clang-tidy
        // step returned early for a non-C/C++ language.
        ClangformatUtils.updateFormatConfigFile(getTemplateClangFormatFileDir(), jsonConfiguration);
    }

    public abstract JsonConfiguration getJsonConfiguration();

    private void updateClangTidyRuleConfigFile(JsonConfiguration jsonConfiguration) {
        LOGGER.info("updateClangTidyRuleConfigFile with language {}", jsonConfiguration.language);

        Language language = Language.getLanguage(jsonConfiguration.language);
        if (language != Language.CPP && language != Language.C) {
            // 不处理除C/C++外的语言
            return;
        }

        // Only enabled rules are counted, and the count is used only for logging; a null rules
        // array counts as zero. The full configuration is still handed to the writer below.
        long enabledRuleCount = jsonConfiguration.rules == null ? 0 :
                Arrays.stream(jsonConfiguration.rules).filter(x -> x.enabled).count();
        LOGGER.info("Clang tidy has enabled {} rules", enabledRuleCount);

        File fileDir = new File(EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + language.getName());

        // A failed mkdirs is only logged, not raised, and the writer is still given the path.
        if (!fileDir.exists()) {
            boolean isSuccessFully = fileDir.mkdirs();
            LOGGER.info("create dir {} status:{}", fileDir.getPath(), isSuccessFully);
        }

        // 写入clang tidy配置表
        ClangtidyConfigAdapter.writeRuleSettings(
                getTemplateClangFormatFileDir(),
                fileDir.getPath(),
                jsonConfiguration,
                getProjectRootPath());
    }

    /**
     * 返回一个模板文件夹的目录路径
     * @return clang format模板目录
     * */
    protected abstract String getTemplateClangFormatFileDir();

    /**
     * Passed to the clang-tidy writer as the project root when writing rule settings.
     */
    protected abstract String getProjectRootPath();

    public DecoratedObserver getDecoratedObserver() {
        return decoratedObserver;
    }
}
