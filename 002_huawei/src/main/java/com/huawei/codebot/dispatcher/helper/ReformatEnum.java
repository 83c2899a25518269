/*
 * Names the two reformatters and maps each to its own set of reformat rule names from Constant.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.utils.Constant;

import java.util.Collections;
import java.util.Set;

/**
 * Reformatters
 */
public enum ReformatEnum {
    IDEA, JDT;

    public Set<String> getReformatRules() {
        if (this.equals(IDEA))
            return Constant.REFORMAT_RULES_IDEA;
        else if (this.equals(JDT)) {
            return Constant.REFORMAT_RULES_JDT;
        }
        return Collections.emptySet();
    }
}
