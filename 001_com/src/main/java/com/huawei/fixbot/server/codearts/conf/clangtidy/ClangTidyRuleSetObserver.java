/*
 * Decorates a CodeCheckRuleSetObserver, built from an engine's name and language, for the
 * clang-tidy observer base. It adds the clang-format config directory and project root path that
 * the base asks for through two overrides. Rule data and JSON configuration are both taken from
 * the wrapped observer.
 */
package com.huawei.fixbot.server.codearts.conf.clangtidy;

import com.huawei.fixbot.EngineInfos;
import com.huawei.fixbot.clangtidy.conf.AbsClangTidyRuleSetObserver;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheck.config.ConfigAdapter;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixBot engine规则/规则集解析器
 */
public class ClangTidyRuleSetObserver extends
        AbsClangTidyRuleSetObserver<List<RuleNodeInfo>, Map<String, RuleNodeInfo>, CodeCheckRuleSetObserver> {
    private static final Logger log = LoggerFactory.getLogger(ClangTidyRuleSetObserver.class);
    /**
     * Both paths are set only in the constructor and returned as given, with no check for null or
     * emptiness.
     */
    private String clangFormatConfigDir;
    private String rootPath;

    /**
     * 构造函数
     *
     * @param engineInfos engine信息
     * @param clangFormatConfigDir clang format配置文件路径
     * @param rootPath 根路径
     */
    public ClangTidyRuleSetObserver(EngineInfos engineInfos, String clangFormatConfigDir, String rootPath) {
        super(new CodeCheckRuleSetObserver(engineInfos.getEngineName(), engineInfos.getLanguage()));
        this.clangFormatConfigDir = clangFormatConfigDir;
        this.rootPath = rootPath;
    }

    @Override
    public JsonConfiguration getJsonConfiguration() {
        // ConfigAdapter parses this afresh from the wrapped observer on each call; nothing is
        // cached in this class.
        return ConfigAdapter.parse(getDecoratedObserver());
    }

    @Override
    public String getTemplateClangFormatFileDir() {
        return this.clangFormatConfigDir;
    }

    @Override
    public String getProjectRootPath() {
        return this.rootPath;
    }

    @Override
    public Map<String, RuleNodeInfo> getProcessedResult() {
        return getDecoratedObserver().getProcessedResult();
    }
}
