package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 包含规则列表的规则集
 */
@Data
@NoArgsConstructor
public class FullRuleSet extends RuleSet {
    private List<RuleNodeInfo> rules = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param language    语言
     * @param ruleSetName 规则集名称
     * @param ruleSetId   规则集id
     * @param rules       规则列表
     */
    public FullRuleSet(String language, String ruleSetName, String ruleSetId, List<RuleNodeInfo> rules) {
        // RuleSet's constructor takes name, id and language in that order, which differs from this
        // one.
        super(ruleSetName, ruleSetId, language);
        this.language = language;
        // The given list is stored as it is, so later changes by the caller show up here.
        this.rules = rules;
    }

    /**
     * 获取指定checker的已激活的规则
     *
     * @param nodeType checker名称
     * @return ruleNodeInfoList 规则节点列表
     */
    public List<RuleNodeInfo> getRules(String nodeType) {
        // nodeType must not be null; a new list is returned holding only checked rules whose node
        // type matches exactly.
        return getRules().stream()
                .filter(r -> nodeType.equals(r.getNodeType()) && r.isChecked())
                .collect(Collectors.toList());
    }
}
