package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

/**
 * One rule group of a rule configuration file. A remote group applies to the repository and branch
 * it names, or to the check task with its task id.
 */
@Data
public class ConfigGroup {
    private String taskId;
    private String repository;
    private String branch;
    private CodeCheckConfig config;
}
