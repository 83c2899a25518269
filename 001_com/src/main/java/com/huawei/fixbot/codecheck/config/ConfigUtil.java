/*
 * Reads rule configuration JSON files into RootConfig beans and turns them into either a flat list
 * of rule nodes or a map of JSON configurations. Each public method first loads one or several
 * files. Loading fails with FixBotException on a null path, a missing file, a directory,
 * unreadable content, or malformed or empty JSON. Config groups are then picked by the root's
 * check mode: "local" uses the single local group, and "remote" uses the remote groups, which the
 * multi-file variants filter by repository, branch and task IDs. Building the map is handed to
 * ConfigAdapter.parse.
 */
package com.huawei.fixbot.codecheck.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.fixbot.codecheck.config.rule.ConfigGroup;
import com.huawei.fixbot.codecheck.config.rule.RootConfig;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * config file util
 */

public class ConfigUtil {
    private static final Logger LOGGER = LogManager.getLogger(ConfigUtil.class);

    /**
     * get the json configs object from the config file path
     * the config.json path can not be null
     *
     * @param configJsonPath path
     * @return a hashmap of json configuration objects
     * @throws FixBotException FixBotException
     */
    public static HashMap<String, JsonConfiguration> getConfigMap(String configJsonPath) throws FixBotException {
        // Loading throws before parsing, so ConfigAdapter.parse only ever receives a non-null
        // root.
        RootConfig root = getRootConfig(configJsonPath);
        return ConfigAdapter.parse(root);
    }


    /**
     * get the json node info list from the config file path
     * the config.json path can not be null
     *
     * @param configJsonPath path
     * @return json node info list
     * @throws FixBotException FixBotException
     */
    public static List<RuleNodeInfo> getRuleList(String configJsonPath) throws FixBotException {
        RootConfig root = getRootConfig(configJsonPath);
        // The mode is compared case-sensitively against the literals "local" and "remote"; for
        // example "Local" falls through to the exception.
        String checkMode = root.getCheckmode();
        List<ConfigGroup> usingRuleSet;
        if ("local".equals(checkMode)) {
            // Wrapping the single local group in a one-element list lets both modes share the
            // flattening step below.
            usingRuleSet = Collections.singletonList(root.getLocal());
        } else if ("remote".equals(checkMode)) {
            usingRuleSet = root.getRemote();
        } else {
            throw new FixBotException("unknown checkMode:" + checkMode);
        }
        List<RuleNodeInfo> ruleNodeInfoList = new ArrayList<>();
        // Rules of every selected group are appended in group order, and duplicates across groups
        // are kept.
        usingRuleSet.forEach(configGroup -> ruleNodeInfoList.addAll(configGroup.getConfig().getRule()));
        return ruleNodeInfoList;
    }

    /**
     * 从多个配置文件中根据平台规则匹配获取规则列表
     * local 模式直接使用本地规则组，remote 模式按 repository、branch 和 taskId 匹配规则组
     *
     * @param configJsonPaths     配置文件路径列表
     * @param repository          仓库名称
     * @param branch              分支名称
     * @param matchedPlatformRuleIds 平台规则 ID 列表，用来匹配配置文件中 taskId 以选择本次适用的规则组
     * @return 规则列表
     * @throws FixBotException 配置文件路径列表为空、文件不存在或者读取配置文件失败时则直接抛出异常
     */
    public static List<RuleNodeInfo> getRuleList(List<String> configJsonPaths, String repository, String branch,
                                                 List<String> matchedPlatformRuleIds) throws FixBotException {
        // Throws when the list is null or empty or when any file fails to load, so one bad path
        // aborts the whole call.
        List<RootConfig> rootConfigList = getRootConfigs(configJsonPaths);
        List<RuleNodeInfo> resultRuleNodeInfoList = new ArrayList<>();
        if (rootConfigList == null) {
            return resultRuleNodeInfoList;
        }
        List<ConfigGroup> matchedConfigGroup = new ArrayList<>();
        // The platform rule IDs go into a set for lookup; a null list throws NullPointerException
        // here.
        Set<String> taskIds = new HashSet<>(matchedPlatformRuleIds);
        // Roots are processed in path order and their groups accumulate together, so rules from
        // several files end up in one list.
        for (RootConfig root : rootConfigList) {
            String checkmode = root.getCheckmode();
            LOGGER.info("Using ruleset mode {}", checkmode);
            // Unlike the single-path variant, a root with any other mode is skipped silently
            // instead of failing.
            if ("local".equals(checkmode)) {
                matchedConfigGroup.add(root.getLocal());
            } else if ("remote".equals(checkmode)) {
                // Only remote groups accepted by ConfigAdapter.isMatchedConfigGroup for this
                // repository, branch and task ID set are kept.
                root.getRemote().stream()
                        .filter(group -> ConfigAdapter.isMatchedConfigGroup(group, repository, branch, taskIds))
                        .forEach(matchedConfigGroup::add);
            }
        }
        matchedConfigGroup.forEach(configGroup -> resultRuleNodeInfoList.addAll(configGroup.getConfig().getRule()));
        return resultRuleNodeInfoList;
    }

    private static RootConfig getRootConfig(String configJsonPath) throws FixBotException {
        if (configJsonPath == null) {
            String errorMessage = "JsonConfig file should not be null";
            LOGGER.error(errorMessage);
            throw new FixBotException(errorMessage);
        }
        File file = new File(configJsonPath);
        // Rejects missing paths and directories before reading, so the caller gets this message
        // instead of an IO error.
        if (!file.exists() || file.isDirectory()) {
            String errorMessage = String.format("file [%s] is not exists or is a directory", configJsonPath);
            LOGGER.error(errorMessage);
            throw new FixBotException(errorMessage);
        }

        try {
            String fileContent = FileUtil.getFileContent(configJsonPath, StandardCharsets.UTF_8);
            Gson gson = GsonUtil.getGson();
            RootConfig config = gson.fromJson(fileContent, RootConfig.class);
            // Gson returns null for empty or whitespace-only content, which is turned into a
            // JsonSyntaxException so it is reported through the same parse-failure path.
            if (config == null) {
                throw new JsonSyntaxException("config file content is empty");
            }
            return config;
        } catch (IOException | JsonSyntaxException e) {
            String errorMessage = String.format("failed to parse file content to ConfigInfo[%s] \n error message:%s",
                    configJsonPath, e);
            LOGGER.error(errorMessage);
            throw new FixBotException(errorMessage);
        }
    }

    /**
     * 从多个配置文件中根据平台规则匹配获取规则配置
     *
     * @param configJsonPaths        配置文件路径列表
     * @param repository             仓库名称
     * @param branch                 分支名称
     * @param matchedPlatformRuleIds 平台规则 ID 列表，用来匹配配置文件中 taskId 以选择本次适用的规则组
     * @return 规则配置映射
     * @throws FixBotException 配置文件路径列表为空、文件不存在或者读取配置文件失败时则直接抛出异常
     */
    public static HashMap<String, JsonConfiguration> getConfigMap(List<String> configJsonPaths, String repository,
                                                                  String branch, List<String> matchedPlatformRuleIds)
            throws FixBotException {
        // Files are loaded first, so a path or parse error surfaces before any matching by
        // repository, branch or rule IDs happens.
        return ConfigAdapter.parse(getRootConfigs(configJsonPaths), repository, branch, matchedPlatformRuleIds);
    }

    private static List<RootConfig> getRootConfigs(List<String> configJsonPaths) throws FixBotException {
        // An empty list is treated the same as null and rejected.
        if (configJsonPaths == null || configJsonPaths.isEmpty()) {
            String errorMessage = "JsonConfig file should not be null";
            LOGGER.error(errorMessage);
            throw new FixBotException(errorMessage);
        }
        List<RootConfig> configInfos = new ArrayList<>();
        for (String configJsonPath : configJsonPaths) {
            File file = new File(configJsonPath);
            if (!file.exists() || file.isDirectory()) {
                String errorMessage = String.format("file [%s] is not exists or is a directory", configJsonPath);
                LOGGER.error(errorMessage);
                throw new FixBotException(errorMessage);
            }

            try {
                String fileContent = FileUtil.getFileContent(configJsonPath, StandardCharsets.UTF_8);
                Gson gson = GsonUtil.getGson();
                RootConfig config = gson.fromJson(fileContent, RootConfig.class);
                if (config == null) {
                    throw new JsonSyntaxException("config file content is empty");
                }
                // The remote group count is only logged; a root without remote groups logs zero
                // rather than failing.
                int size = config.getRemote() == null ? 0 : config.getRemote().size();
                LOGGER.info("Extracted {} remote configs from file {}", size, configJsonPath);
                configInfos.add(config);
            } catch (IOException | JsonSyntaxException e) {
                String errorMessage = String.format("failed to parse file content to ConfigInfo[%s] \n error message:%s",
                        configJsonPath, e);
                LOGGER.error(errorMessage);
                throw new FixBotException(errorMessage);
            }
        }
        return configInfos;
    }
}
