package com.huawei.fixbot.codecheck.config.rule;

import java.util.Locale;
import java.util.Objects;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * RuleSet
 *
 */
@NoArgsConstructor
@ToString
public class RuleSet {
    protected String ruleSetName;
    protected String updateTime;
    protected String ruleSetId;
    protected String ruleSetUrl;
    /**
     * 大写
     */
    protected String language;

    /**
     * 添加规则实例
     *
     * @param ruleSetName 规则集名称
     * @param ruleSetId 规则id
     * @param language 语言
     */
    public RuleSet(String ruleSetName, String ruleSetId, String language) {
        this.ruleSetName = ruleSetName;
        this.ruleSetId = ruleSetId;
        // Upper-cased with Locale.ROOT so the result does not depend on the default locale. A null
        // language throws NullPointerException here. setLanguage stores its value as given, so
        // only this constructor guarantees upper case.
        this.language = language.toUpperCase(Locale.ROOT);
    }

    /**
     * 重写equal方法
     *
     * @return true or false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RuleSet ruleSet = (RuleSet) o;
        // Only name and id take part. Sets that differ only in language, url or update time are
        // equal. Keep this in step with hashCode.
        return Objects.equals(ruleSetName, ruleSet.ruleSetName) && Objects.equals(
            ruleSetId, ruleSet.ruleSetId);
    }

    /**
     * 重写hashcode方法
     *
     * @return hashcode
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields as equals. Both are settable, so changing them while the
        // object sits in a hash-based collection makes it unfindable there.
        return Objects.hash(ruleSetName, ruleSetId);
    }

    /**
     * 获取规则集名称
     *
     * @return 规则集名称
     */
    public String getRuleSetName() {
        return ruleSetName;
    }

    /**
     * 获取更新时间
     *
     * @return 更新时间
     */
    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * 获取规则集id
     *
     * @return 规则集id
     */
    public String getRuleSetId() {
        return ruleSetId;
    }

    /**
     * 获取规则集url
     *
     * @return 规则集url
     */
    public String getRuleSetUrl() {
        return ruleSetUrl;
    }

    /**
     * 获取语言
     *
     * @return 语言
     */
    public String getLanguage() {
        return language;
    }

    /**
     * 设置规则集名称
     *
     * @param ruleSetName 规则集名称
     */
    public void setRuleSetName(String ruleSetName) {
        this.ruleSetName = ruleSetName;
    }

    /**
     * 设置更新时间
     *
     * @param updateTime 更新时间
     */
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 设置规则集id
     *
     * @param ruleSetId 规则集id
     */
    public void setRuleSetId(String ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    /**
     * 设置规则集url
     *
     * @param ruleSetUrl 规则集url
     */
    public void setRuleSetUrl(String ruleSetUrl) {
        this.ruleSetUrl = ruleSetUrl;
    }

    /**
     * 设置语言
     *
     * @param language 语言
     */
    public void setLanguage(String language) {
        this.language = language;
    }
}
