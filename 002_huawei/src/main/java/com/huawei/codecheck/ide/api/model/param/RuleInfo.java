package com.huawei.codecheck.ide.api.model.param;

import lombok.Data;

/**
 *
 * 规则信息类，描述扫描时启用的一条规则
 */
@Data
public class RuleInfo {
    /**
     * the rule's name, the value passed to -ruleset
     */
    private String ruleName;
    /**
     * node type of the rule in its rule set, e.g. "rule"
     */
    private String ruleType;
}
