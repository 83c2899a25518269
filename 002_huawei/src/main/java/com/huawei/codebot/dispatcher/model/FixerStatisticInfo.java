/*
 * Carries per-defect-type fix statistics as a JSON-mapped bean with only getters and setters:
 * there are no fluent methods and no equals, hashCode or toString, so two instances compare by
 * identity. Each of its ten JSON keys also appears in FixSummaryInfo, but the counts here are
 * Integer rather than Long.
 */
package com.huawei.codebot.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FixerStatisticInfo {
    /**
     * The Java name differs from the JSON key: this field is written and read as type_name, and
     * its accessors are getDefectType and setDefectType.
     */
    @JsonProperty("type_name")
    private String defectType;

    @JsonProperty("language")
    private String language;

    /**
     * ruleNum likewise maps to the rule_number key.
     */
    @JsonProperty("rule_number")
    private String ruleNum;

    @JsonProperty("description")
    private String description;

    /**
     * Boxed Integer counts: unset values are null, and unboxing one before a null check throws
     * NullPointerException.
     */
    @JsonProperty("defect_number")
    private Integer defectNumber;

    @JsonProperty("auto_fix_number")
    private Integer autoFixNumber;

    @JsonProperty("fix_file_num")
    private Integer fixFileNum;

    @JsonProperty("fix_line_num")
    private Integer fixLineNum;

    /**
     * client and repoId are plain strings that this class does not validate.
     */
    @JsonProperty("client")
    private String client;

    @JsonProperty("repo_id")
    private String repoId;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRuleNum() {
        return ruleNum;
    }

    public void setRuleNum(String ruleNum) {
        this.ruleNum = ruleNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getDefectNumber() {
        return defectNumber;
    }

    public void setDefectNumber(Integer defectNumber) {
        this.defectNumber = defectNumber;
    }

    public Integer getAutoFixNumber() {
        return autoFixNumber;
    }

    public void setAutoFixNumber(Integer autoFixNumber) {
        this.autoFixNumber = autoFixNumber;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    public Integer getFixFileNum() {
        return fixFileNum;
    }

    public void setFixFileNum(Integer fixFileNum) {
        this.fixFileNum = fixFileNum;
    }

    public Integer getFixLineNum() {
        return fixLineNum;
    }

    public void setFixLineNum(Integer fixLineNum) {
        this.fixLineNum = fixLineNum;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }
}
