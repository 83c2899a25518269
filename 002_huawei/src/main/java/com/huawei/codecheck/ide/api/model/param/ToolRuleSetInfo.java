package com.huawei.codecheck.ide.api.model.param;

import lombok.Data;

import java.util.List;

/**
 *
 * 工具使用的规则集合信息类
 */
@Data
public class ToolRuleSetInfo {
    private String language;
    /**
     * Null until set; the list is stored and returned as the same reference, without copying.
     */
    private List<RuleInfo> rules;

    /**
     * getter
     *
     * @return language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * getter
     *
     * @return rules
     */
    public List<RuleInfo> getRules() {
        return rules;
    }

    /**
     * setter
     *
     * @param language language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * setter
     *
     * @param rules rules
     */
    public void setRules(List<RuleInfo> rules) {
        this.rules = rules;
    }

}
