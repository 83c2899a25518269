/*
 * A RuleSet that also records whether it is checked.
 */
package com.huawei.fixbot.codecheck.config.rule;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 带勾选状态的规则集
 */
@Data
@NoArgsConstructor
public class LocalRuleSet extends RuleSet {
    /**
     * The JSON key is pinned to "isChecked" so it does not depend on the name Gson derives from
     * the field.
     */
    @SerializedName("isChecked")
    private boolean isChecked;

    public LocalRuleSet(boolean isChecked, String language, String ruleSetName, String ruleSetId) {
        super(ruleSetName, ruleSetId, language);
        this.isChecked = isChecked;
    }
}
