/*
 * Holds a merged rule configuration: full rule sets plus custom parameters, with lookup views
 * derived from them. Callers fill ruleSets, optionally merging other configs through
 * addRuleConfig, then call init. init snapshots the rule nodes, a criterion map keyed by id and
 * one tool rule set per rule set, using getRuleNodes to gather nodes across sets. These three
 * fields stay null until init runs and do not pick up later merges unless init is called again.
 */
package com.huawei.fixbot.codecheck.config.rule;

import com.huawei.codecheck.ide.api.model.param.RuleInfo;
import com.huawei.codecheck.ide.api.model.param.ToolRuleSetInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 配置规则集信息及自定义参数
 */
@Data
public class RuleConfig {
    private String updateTime;
    private List<FullRuleSet> ruleSets = new ArrayList<>();

    private List<ConfigCustomParameter> customParameters = new ArrayList<>();

    /**
     * Lombok's generated equals and hashCode skip this list, but the fields filled by init still
     * take part in them.
     */
    @EqualsAndHashCode.Exclude
    private List<RuleNodeInfo> rules;
    private List<RuleNodeInfo> ruleNodes;
    private Map<String, RuleNodeInfo> criterionNodeMap;
    private List<ToolRuleSetInfo> toolRuleSets;

    /**
     * 将另一个规则配置合并到该配置上, 并对自定义参数去重
     * @param ruleConfig ruleConfig
     */
    public void addRuleConfig(RuleConfig ruleConfig) {
        if (ruleConfig == null) {
            return;
        }
        // Rule sets are appended with no duplicate check; only custom parameters are deduplicated.
        this.ruleSets.addAll(ruleConfig.getRuleSets());
        this.customParameters.addAll(ruleConfig.getCustomParameters());
        // distinct keeps the first occurrence of each parameter by its equals, so on a clash the
        // entry already held wins over the merged one; the field then points to a newly built
        // list.
        this.customParameters = this.customParameters.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 根据节点类型获取规则集中相应类型的节点
     * @param nodeType nodeType
     * @return nodeInfos
     */
    public List<RuleNodeInfo> getNodesByType(String nodeType) {
        // Reads the separately held rules list, not ruleSets, and compares node types
        // case-insensitively, so "RULE" matches "rule".
        List<RuleNodeInfo> ruleNodeInfos = this.getRules();
        return ruleNodeInfos.stream()
                .filter(ruleNode -> ruleNode.getNodeType().equalsIgnoreCase(nodeType))
                .collect(Collectors.toList());
    }

    /**
     * 初始化规则节点列表、检视条目映射及工具规则集
     */
    public void init() {
        this.ruleNodes = this.getRuleNodes(RuleConstant.RULE);
        // Collectors.toMap throws IllegalStateException when two criterion nodes share an id.
        this.criterionNodeMap = this.getRuleNodes(RuleConstant.CRITERION).stream()
                .collect(Collectors.toMap(RuleNodeInfo::getId, ruleNode -> ruleNode));

        // 构建工具可识别的规则集信息, 仅包含已勾选的codemars规则
        this.toolRuleSets = ruleSets.stream().map(ruleSet -> {
            ToolRuleSetInfo toolRuleSet = new ToolRuleSetInfo();
            toolRuleSet.setLanguage(ruleSet.getLanguage());
            List<RuleInfo> toolRules = ruleSet.getRules(RuleConstant.RULE).stream()
                    .filter(ruleNode -> "codemars".equalsIgnoreCase(ruleNode.getCheckerName()) &&
                            ruleNode.isChecked())
                    .map(ruleNode -> {
                        RuleInfo toolRule = new RuleInfo();
                        toolRule.setRuleName(ruleNode.getName());
                        toolRule.setRuleType(ruleNode.getNodeType());
                        return toolRule;
                    }).collect(Collectors.toList());
            toolRuleSet.setRules(toolRules);
            return toolRuleSet;
        }).collect(Collectors.toList());
    }

    /**
     * 从规则集中获取指定类型的规则
     * @param nodeType rule/criterion
     * @return ruleNodeInfos
     */
    public List<RuleNodeInfo> getRuleNodes(String nodeType) {
        List<RuleNodeInfo> ruleList = new ArrayList<>();
        // Rules are concatenated in rule-set order, and duplicates across sets are kept.
        for (FullRuleSet ruleSet : this.ruleSets) {
            ruleList.addAll(ruleSet.getRules(nodeType));
        }
        return ruleList;
    }
}
