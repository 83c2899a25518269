package com.huawei.fixbot.common.rules.jsonbean;

import java.util.Arrays;

/**
 * Bean of one rule of a rule-set JSON: its id and name, whether it is enabled, and the tool
 * checkers that implement it; a null checkers array prints as null.
 */
public class Rule {
    public String id;
    public String name;
    public boolean enabled;
    public Checker[] checkers;

    @Override
    public String toString() {
        return "Rule{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", enabled=" + enabled +
                ", checkers=" + Arrays.toString(checkers) +
                '}';
    }
}
