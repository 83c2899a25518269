package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

/**
 * A custom parameter of a rule configuration, a key and its value. Equal parameters are merged
 * when rule configurations are added together.
 */
@Data
public class ConfigCustomParameter {
    private String key;
    private String value;
}
