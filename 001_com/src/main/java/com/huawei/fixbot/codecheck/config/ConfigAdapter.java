/*
 * Converts code-check rule configuration trees into per-language JsonConfiguration objects for the
 * checkers. Config groups are picked from root configs by check mode: the single local group, or
 * remote groups filtered by task id or by repository and branch. Each group's flat node list is
 * split into criterion nodes and rule nodes linked by parent id. Each criterion with rule nodes
 * becomes one Rule: its checkers are those rule nodes, and each checker's args come from the
 * criterion's option entries tagged for that rule. Configurations from several groups are grouped
 * by language and merged by concatenating their rule arrays in group order. A separate entry point
 * builds one configuration straight from a rule-set observer's processed rules.
 */
package com.huawei.fixbot.codecheck.config;

import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheck.config.rule.CodeCheckConfig;
import com.huawei.fixbot.codecheck.config.rule.ConfigGroup;
import com.huawei.fixbot.codecheck.config.rule.RootConfig;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.rules.jsonbean.Arg;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;
import com.huawei.fixbot.common.utils.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * transform the code check rule configuration to json configurations
 */
public class ConfigAdapter {

    /**
     * Language key given to a Rule whose criterion node is null; entries under this key are
     * dropped when configurations are merged.
     */
    private final static String EMPTY = "";
    private final static Logger LOGGER = LogManager.getLogger(ConfigAdapter.class);

    /**
     * identify which ruleset to use
     *
     * @return the rules to use configs
     */
    public static HashMap<String, JsonConfiguration> parse(RootConfig rootConfig) {
        HashMap<String, JsonConfiguration> result = new HashMap<>();
        if (rootConfig == null) {
            return result;
        }
        List<ConfigGroup> list = new ArrayList<>();
        String checkmode = rootConfig.getCheckmode();
        if ("local".equals(checkmode)) {
            // A null local group is tolerated here, because parseConfigGroup maps it to an empty
            // result.
            list = Collections.singletonList(rootConfig.getLocal());
        } else if ("remote".equals(checkmode)) {
            list = rootConfig.getRemote();
        }
        return parseConfigGroups(list);
    }

    /**
     * Gathers each group's per-language configuration into lists keyed by language, keeping group
     * order, then merges each list. Example: groups A and B that both yield "java" give the list
     * [A's, B's], which merges into A's object with B's rules appended.
     */
    public static HashMap<String, JsonConfiguration> parseConfigGroups(List<ConfigGroup> list) {
        HashMap<String, List<JsonConfiguration>> unMergedResult = new HashMap<>();
        list.forEach(configGroup -> parseConfigGroup(configGroup).entrySet().stream()
                .forEach(kv -> {
                    List<JsonConfiguration> jsonList = unMergedResult.getOrDefault(kv.getKey(), new ArrayList<>());
                    jsonList.add(kv.getValue());
                    unMergedResult.put(kv.getKey(), jsonList);
                }));
        return mergeConfigurations(unMergedResult);
    }

    /**
     * merge json configurations of same language
     * @param unMergedResult all json configurations, key as language name
     * @return merged configurations on every language
     */
    private static HashMap<String, JsonConfiguration> mergeConfigurations(HashMap<String, List<JsonConfiguration>> unMergedResult) {
        HashMap<String, JsonConfiguration> mergedResult = new HashMap<>();
        unMergedResult.entrySet().stream().forEach(kv -> {
            String key = kv.getKey();
            List<JsonConfiguration> value = kv.getValue();
            if (EMPTY.equals(key)) {
                return;
            }
            if (value.size() == 1) {
                LOGGER.info("Language {} does not need merging, {} rules in total", key, value.get(0).rules == null ? 0 : value.get(0).rules.length);
                mergedResult.put(key, value.get(0));
            } else {
                // merge mutates and returns its first argument, so the stored object is the
                // earliest group's configuration.
                JsonConfiguration before =value.get(0);
                for (int i = 1; i < value.size(); i++) {
                    before = merge(before, value.get(i));
                }
                LOGGER.info("Language {} has {} rules after merge", key, before.rules == null ? 0 : before.rules.length);
                mergedResult.put(key, before);
            }
        });
        return mergedResult;
    }

    /**
     * @param rootConfigs rootConfig array
     * @param repo        repo url
     * @param branch      branch name
     * @return the rules to use configs
     */
    public static HashMap<String, JsonConfiguration> parse(List<RootConfig> rootConfigs, String repo, String branch, List<String> taskId) {
        HashMap<String, JsonConfiguration> result = new HashMap<>();
        if (rootConfigs == null) {
            return result;
        }
        List<ConfigGroup> list = new ArrayList<>();
        // Duplicate task ids collapse here; an empty list turns task filtering off, leaving repo
        // and branch to decide.
        Set<String> taskIdSet = new HashSet<>(taskId);
        for (RootConfig rootConfig : rootConfigs) {
            String checkmode = rootConfig.getCheckmode();
            LOGGER.info("Using ruleset mode {}", checkmode);
            if ("local".equals(checkmode)) {
                list.add(rootConfig.getLocal());
            } else if ("remote".equals(checkmode)) {
                rootConfig.getRemote().stream()
                        .filter(configGroup -> isMatchedConfigGroup(configGroup, repo, branch, taskIdSet))
                        .forEach(list::add);
            }
        }
        return parseConfigGroups(list);
    }

    /**
     * When the task id set is non-empty, only the group's task id decides, and repo and branch are
     * ignored. Otherwise a null repo or branch is compared as empty text, and both must equal the
     * group's repository and branch exactly.
     */
    public static boolean isMatchedConfigGroup(ConfigGroup configGroup, String repo, String branch, Set<String> taskIdSet) {
        if(taskIdSet!=null && !taskIdSet.isEmpty()) {
            boolean isValidTaskId = taskIdSet.contains(configGroup.getTaskId());
            if (!isValidTaskId) {
                LOGGER.info("Skipping config because taskId {} is not chosen",configGroup.getTaskId());
            }
            return isValidTaskId;
        }
        if(repo == null) {
            repo = "";
        }
        if (branch == null) {
            branch = "";
        }
        boolean isValidRepoBranch = repo.equals(configGroup.getRepository()) && branch.equals(configGroup.getBranch());
        if (!isValidRepoBranch) {
            LOGGER.info("Skipping config because {}:{} does not match {}:{}", configGroup.getRepository(), configGroup.getBranch(), repo, branch);
        } else {
            // Only builds the log summary of the matched rule set names and the count of rule
            // nodes. A null anywhere in the group's config just ends this logging and does not
            // change the returned match.
            try {
                int rulesetNum = configGroup.getConfig().getRuleSets().size();
                StringBuilder sb = new StringBuilder();
                configGroup.getConfig().getRuleSets().forEach(rs -> {
                    sb.append(" ");
                    sb.append(rs.getRuleSetName());
                });
                long ruleNum = configGroup.getConfig().getRule().stream()
                        .filter(rule -> "rule".equals(rule.getNodeType()))
                        .count();
                LOGGER.info("Matched config {}:{},get {} rulesets{}, {} rules", repo, branch, rulesetNum, sb.toString(), ruleNum);
            } catch (NullPointerException e){}
        }
        return isValidRepoBranch;
    }

    /**
     * merge the rules of later json config to the earlier one
     * @param before configuration defined before
     * @param after configuration to merge in
     * @return result after merging
     */
    public static JsonConfiguration merge(JsonConfiguration before, JsonConfiguration after) {
        before.rules = merge(before.rules, after.rules);
        return before;
    }

    /**
     * Concatenates in order and keeps duplicates: a before of length 2 and an after of length 3
     * give 5 entries, with indexes 2 to 4 holding after[0] to after[2].
     */
    public static Rule[] merge(Rule[] before, Rule[] after) {
        Rule[] merged = new Rule[before.length + after.length];
        for (int i = 0; i < merged.length; ++i) {
            if (i < before.length) {
                merged[i] = before[i];
            } else {
                merged[i] = after[i - before.length];
            }
        }
        return merged;
    }

    /**
     * @return the rules to use configs
     */
    public static HashMap<String, JsonConfiguration> parseConfigGroup(ConfigGroup configGroup) {
        HashMap<String, JsonConfiguration> result = new HashMap<>();
        if (configGroup == null) {
            return result;
        }

        // A group with a null config also yields an empty map, through the config overload's null
        // check.
        return parse(configGroup.getConfig());
    }

    /**
     * @return the rules to use configs
     */
    public static HashMap<String, JsonConfiguration> parse(CodeCheckConfig config) {
        HashMap<String, JsonConfiguration> result = new HashMap<>();
        if (config == null) {
            return result;
        }
        List<RuleNodeInfo> rules = config.getRule();
        //To get all the described rules, first find the criteria
        if (rules == null) {
            return result;
        }
        //Assign semantic rules to key=criteria' unique identifier, value=rule instance
        HashMap<String, RuleNodeInfo> criterions = new HashMap<>();
        for (RuleNodeInfo ruleNodeInfo : rules) {
            if ("criterion".equals(ruleNodeInfo.getNodeType())) {
                criterions.put(ruleNodeInfo.getId(), ruleNodeInfo);
            }
        }

        //Assign all rules under a semantic rule to key=criterion id, value=list instance
        Map<String, List<RuleNodeInfo>> criterionIdCheckerMap = new HashMap<>();
        for (RuleNodeInfo ruleNodeInfo : rules) {
            if (!"rule".equals(ruleNodeInfo.getNodeType())) {
                continue;
            }
            String criterionId = ruleNodeInfo.getParentId();

            RuleNodeInfo criterionNode = criterions.get(criterionId);
            if (criterionNode == null) {
                continue;
            }
            // Rule nodes keep their list order within each criterion, and that order becomes the
            // order of the checkers.
            if (criterionIdCheckerMap.containsKey(criterionId)) {
                criterionIdCheckerMap.get(criterionId).add(ruleNodeInfo);
            } else {
                List<RuleNodeInfo> list = new ArrayList<>();
                list.add(ruleNodeInfo);
                criterionIdCheckerMap.put(criterionId, list);
            }
        }
        return parse(criterions, criterionIdCheckerMap);
    }

    /**
     * Each criterion id with a rule list yields one Rule filed under its criterion's language, and
     * each language then becomes one configuration. Rule order within a language follows HashMap
     * iteration over criterion ids, not input order.
     */
    public static HashMap<String, JsonConfiguration> parse(HashMap<String, RuleNodeInfo> criterions, Map<String, List<RuleNodeInfo>> criterionIdCheckerMap) {
        HashMap<String, JsonConfiguration> result = new HashMap<>();
        //According to the relationship between semantic rules and rules, each piece of rules is composed of multiple pieces of rules
        if (criterionIdCheckerMap == null || criterionIdCheckerMap.size() == 0) {
            return result;
        }
        HashMap<String, List<Rule>> language2RulesMap = new HashMap<>();
        criterionIdCheckerMap.forEach((criterionId, ruleNodeInfoList) -> {
                    Tuple2<String, Rule> parse = parse(criterions.get(criterionId), ruleNodeInfoList);
                    List<Rule> list = language2RulesMap.getOrDefault(parse.left, new ArrayList<>());
                    list.add(parse.right);
                    language2RulesMap.put(parse.left, list);
                }
        );
        language2RulesMap.forEach((language, ruleList) -> {
            JsonConfiguration jsonConfiguration = new JsonConfiguration();
            jsonConfiguration.rules = ruleList.toArray(new Rule[0]);
            jsonConfiguration.language = language;
            result.put(language,jsonConfiguration);
        });
        return result;
    }

    /**
     * Pairs the criterion's language with its Rule; a null criterion gives an empty Rule under the
     * empty key. enabled mirrors the criterion's checked flag, so an unchecked criterion still
     * contributes a disabled Rule.
     */
    public static Tuple2<String, Rule> parse(RuleNodeInfo criterionNodeInfo, List<RuleNodeInfo> ruleList) {
        Rule rule = new Rule();
        if (criterionNodeInfo == null) {
            return new Tuple2<>(EMPTY, rule);
        }
        rule.id = criterionNodeInfo.getId();
        rule.name = criterionNodeInfo.getName();
        rule.checkers = parseNodes(ruleList, criterionNodeInfo);
        rule.enabled = criterionNodeInfo.isChecked();
        return new Tuple2<>(criterionNodeInfo.getLanguage(), rule);
    }

    /**
     * translate the rule set observer to a json config
     *
     * @param codeCheckRuleSetObserver observer to parse
     * @return json configuration
     */
    public static JsonConfiguration parse(CodeCheckRuleSetObserver codeCheckRuleSetObserver) {
        JsonConfiguration jsonConfiguration = new JsonConfiguration();
        jsonConfiguration.language = codeCheckRuleSetObserver.getLanguage().getName();
        Map<String, RuleNodeInfo> criterionMap = codeCheckRuleSetObserver.getCriterionMap();
        Map<String, RuleNodeInfo> enabledRules = codeCheckRuleSetObserver.getProcessedResult();

        Map<RuleNodeInfo, List<RuleNodeInfo>> criterionToRuleList = new HashMap<>();
        enabledRules.values().forEach(ruleNodeInfo -> {
            RuleNodeInfo criterionNode = criterionMap.get(ruleNodeInfo.getParentId());
            // Grouping is by criterion node object, so rules with the same parent share one Rule
            // and one checkers array.
            criterionToRuleList.computeIfAbsent(criterionNode, k -> new ArrayList<>());
            criterionToRuleList.get(criterionNode).add(ruleNodeInfo);
        });

        List<Rule> ruleList = new ArrayList<>();
        criterionToRuleList.forEach((criterion, ruleNodeInfoList) -> {
            Rule rule = new Rule();
            rule.enabled = criterion.isChecked();
            rule.id = criterion.getId();
            rule.name = criterion.getName();
            rule.checkers = parseNodes(ruleNodeInfoList, criterion);
            ruleList.add(rule);
        });
        jsonConfiguration.rules = ruleList.toArray(new Rule[0]);
        return jsonConfiguration;
    }

    /**
     * One Checker per rule node in list order; a null list gives an empty checkers array.
     */
    public static Checker[] parseNodes(List<RuleNodeInfo> ruleList, RuleNodeInfo criterionNodeInfo) {
        if (ruleList == null) {
            return new Checker[0];
        }
        Checker[] checkers = new Checker[ruleList.size()];
        for (int i = 0; i < ruleList.size(); ++i) {
            checkers[i] = parse(ruleList.get(i), criterionNodeInfo);
        }
        return checkers;
    }

    /**
     * The checker field takes the rule node's name and tool takes its checker name; a null node
     * gives an empty Checker.
     */
    public static Checker parse(RuleNodeInfo ruleNodeInfo, RuleNodeInfo criterionNodeInfo) {
        Checker checker = new Checker();
        if (ruleNodeInfo == null) {
            return checker;
        }
        checker.checker = ruleNodeInfo.getName();
        checker.tool = ruleNodeInfo.getCheckerName();
        checker.args = parseArgs(ruleNodeInfo, criterionNodeInfo);
        return checker;
    }

    /**
     * Options live on the criterion, each map tagged with a ruleId; only maps whose ruleId equals
     * this rule node's id become args, and null maps are skipped. Example: option maps tagged r1,
     * r2, r1 give rule r1 two args, in that order.
     */
    public static Arg[] parseArgs(RuleNodeInfo ruleNodeInfo, RuleNodeInfo criterionNodeInfo) {
        List<Map<String, String>> criterionOptionInfos = criterionNodeInfo.getOptionInfos();
        if (criterionOptionInfos == null || criterionOptionInfos.isEmpty()) {
            return new Arg[0];
        }
        List<Map<String, String>> optionInfos = new ArrayList<>();
        for (Map<String, String> map : criterionOptionInfos) {
            if (map == null) {
                continue;
            }
            if (ruleNodeInfo.getId().equals(map.get("ruleId"))) {
                optionInfos.add(map);
            }
        }
        return parse(optionInfos);
    }

    /**
     * Each map becomes one Arg built from its "key" and "value" entries, and the args keep the
     * list's order.
     */
    public static Arg[] parse(List<Map<String, String>> optionInfos) {
        if (optionInfos == null) {
            return new Arg[0];
        }
        Arg[] args = new Arg[optionInfos.size()];
        for (int i = 0; i < optionInfos.size(); ++i) {
            Arg arg = new Arg();
            Map<String, String> kv = optionInfos.get(i);
            arg.key = kv.get("key");
            arg.value = kv.get("value");
            args[i] = arg;
        }
        return args;
    }
}
