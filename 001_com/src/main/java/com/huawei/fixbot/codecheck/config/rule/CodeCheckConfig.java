/*
 * Data holder for a group's check settings: rule sets, rule nodes, custom parameters and the
 * current user's modifications.
 */
package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

import java.util.List;

/**
 * 代码检查配置
 */
@Data
public class CodeCheckConfig {
    private List<RuleSet> ruleSets;
    private List<RuleNodeInfo> rule;
    private List<ConfigCustomParameter> customParameters;
    private ModifyInfo currentUserModifyInfo;
}
