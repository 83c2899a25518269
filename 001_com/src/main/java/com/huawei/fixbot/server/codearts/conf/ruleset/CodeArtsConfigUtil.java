package com.huawei.fixbot.server.codearts.conf.ruleset;

import com.huawei.fixbot.codecheck.config.ConfigUtil;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.exception.FixBotException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the CodeArts rule configuration files. Remote rule groups are chosen by the repository,
 * branch and task ids last given in initialize or updateJsonConfig.
 */
public class CodeArtsConfigUtil {
    private static final Logger LOGGER = LogManager.getLogger(CodeArtsConfigUtil.class);

    private static volatile String repository;

    private static volatile String branch;

    private static volatile List<String> taskIds = new ArrayList<>();

    private CodeArtsConfigUtil() {
    }

    /**
     * 更新选择远程规则组的仓库、分支和任务ID
     *
     * @param configRepository 仓库
     * @param configBranch     分支
     * @param configTaskIds    任务ID列表, null视为空
     */
    public static void updateMatchInfo(String configRepository, String configBranch, List<String> configTaskIds) {
        repository = configRepository;
        branch = configBranch;
        taskIds = configTaskIds == null ? new ArrayList<>() : new ArrayList<>(configTaskIds);
        LOGGER.info("rule config match info: repository {}, branch {}, taskIds {}", repository, branch, taskIds);
    }

    /**
     * 读取配置文件中适用的规则列表
     *
     * @param configJsonPaths 配置文件路径列表
     * @return 规则列表
     * @throws FixBotException 路径列表为空、文件不存在或读取失败
     */
    public static List<RuleNodeInfo> getRuleList(List<String> configJsonPaths) throws FixBotException {
        return ConfigUtil.getRuleList(configJsonPaths, repository, branch, taskIds);
    }
}
