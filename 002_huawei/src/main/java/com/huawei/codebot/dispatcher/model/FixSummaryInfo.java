/*
 * Holds one summary row of fix results as a Jackson-mapped bean with snake_case JSON keys: the
 * repository and defect type it belongs to, rule and language details, several counts and a few
 * descriptive strings. Every field starts null and has a getter, a setter and a fluent method that
 * sets it and returns this, so a summary can be built in one chained expression. equals, hashCode
 * and toString each cover all fifteen fields, and toString prints one field per line.
 */
package com.huawei.codebot.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

@Validated
public class FixSummaryInfo {
    /**
     * id, repoId and typeId are plain strings, so nothing here checks their format or that they
     * refer to existing records.
     */
    @JsonProperty("id")
    private String id = null;

    @JsonProperty("repo_id")
    private String repoId = null;

    @JsonProperty("type_id")
    private String typeId = null;

    @JsonProperty("type_name")
    private String typeName = null;

    @JsonProperty("language")
    private String language = null;

    @JsonProperty("rule_number")
    private String ruleNumber = null;

    @JsonProperty("description")
    private String description = null;

    /**
     * The counts are boxed Long values, so an unset count stays null, which equals and toString
     * keep apart from 0; callers that unbox them must handle null first.
     */
    @JsonProperty("defect_number")
    private Long defectNumber = null;

    @JsonProperty("auto_fix_number")
    private Long autoFixNumber = null;

    @JsonProperty("client")
    private String client = null;

    /**
     * Stored as a Long with no unit enforced here; it takes part in equals, so two otherwise equal
     * summaries with different times are unequal.
     */
    @JsonProperty("time")
    private Long time = null;

    @JsonProperty("fix_file_num")
    private Long fixFileNum = null;

    @JsonProperty("fix_line_num")
    private Long fixLineNum = null;

    @JsonProperty("checked_file_num")
    private Long checkedFileNum = null;

    @JsonProperty("user_domain")
    private String userDomain = null;

    /**
     * Fluent form of setId: it returns this, so a chain such as new
     * FixSummaryInfo().id(a).repoId(b).defectNumber(3L) fills several fields in one expression.
     */
    public FixSummaryInfo id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FixSummaryInfo repoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public FixSummaryInfo typeId(String typeId) {
        this.typeId = typeId;
        return this;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public FixSummaryInfo typeName(String typeName) {
        this.typeName = typeName;
        return this;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public FixSummaryInfo language(String language) {
        this.language = language;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public FixSummaryInfo ruleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
        return this;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public FixSummaryInfo description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Takes a Long, so an int literal needs the L suffix or Long.valueOf, and passing null clears
     * the count.
     */
    public FixSummaryInfo defectNumber(Long defectNumber) {
        this.defectNumber = defectNumber;
        return this;
    }

    public Long getDefectNumber() {
        return defectNumber;
    }

    public void setDefectNumber(Long defectNumber) {
        this.defectNumber = defectNumber;
    }

    public FixSummaryInfo autoFixNumber(Long autoFixNumber) {
        this.autoFixNumber = autoFixNumber;
        return this;
    }

    public Long getAutoFixNumber() {
        return autoFixNumber;
    }

    public void setAutoFixNumber(Long autoFixNumber) {
        this.autoFixNumber = autoFixNumber;
    }

    public FixSummaryInfo client(String client) {
        this.client = client;
        return this;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public FixSummaryInfo time(Long time) {
        this.time = time;
        return this;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * fixFileNum, fixLineNum and checkedFileNum follow the same fluent pattern, and none of these
     * methods checks that the counts are non-negative or consistent with each other.
     */
    public FixSummaryInfo fixFileNum(Long fixFileNum) {
        this.fixFileNum = fixFileNum;
        return this;
    }

    public Long getFixFileNum() {
        return fixFileNum;
    }

    public void setFixFileNum(Long fixFileNum) {
        this.fixFileNum = fixFileNum;
    }

    public FixSummaryInfo fixLineNum(Long fixLineNum) {
        this.fixLineNum = fixLineNum;
        return this;
    }

    public Long getFixLineNum() {
        return fixLineNum;
    }

    public void setFixLineNum(Long fixLineNum) {
        this.fixLineNum = fixLineNum;
    }

    public FixSummaryInfo checkedFileNum(Long checkedFileNum) {
        this.checkedFileNum = checkedFileNum;
        return this;
    }

    public Long getCheckedFileNum() {
        return checkedFileNum;
    }

    public void setCheckedFileNum(Long checkedFileNum) {
        this.checkedFileNum = checkedFileNum;
    }

    public FixSummaryInfo userDomain(String userDomain) {
        this.userDomain = userDomain;
        return this;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        // The same reference is equal without comparing the fifteen fields.
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // FixSummaryInfo even when all fields match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FixSummaryInfo fixSummaryInfo = (FixSummaryInfo) obj;
        // Compares all fifteen fields with Objects.equals, so two nulls match and a null never
        // matches a value; for example, a defectNumber of null in one summary and 0L in the other
        // makes them unequal.
        return Objects.equals(this.id, fixSummaryInfo.id) && Objects.equals(this.repoId,
            fixSummaryInfo.repoId) && Objects.equals(this.typeId,
            fixSummaryInfo.typeId) && Objects.equals(this.typeName,
            fixSummaryInfo.typeName) && Objects.equals(this.language,
            fixSummaryInfo.language) && Objects.equals(this.ruleNumber,
            fixSummaryInfo.ruleNumber) && Objects.equals(this.description,
            fixSummaryInfo.description) && Objects.equals(this.defectNumber,
            fixSummaryInfo.defectNumber) && Objects.equals(this.autoFixNumber,
            fixSummaryInfo.autoFixNumber) && Objects.equals(this.client,
            fixSummaryInfo.client) && Objects.equals(this.time,
            fixSummaryInfo.time) && Objects.equals(this.fixFileNum, fixSummaryInfo.fixFileNum) &&
            Objects.equals(this.fixLineNum, fixSummaryInfo.fixLineNum) &&
            Objects.equals(this.checkedFileNum, fixSummaryInfo.checkedFileNum) &&
            Objects.equals(this.userDomain, fixSummaryInfo.userDomain);
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields as equals, keeping the rule that equal summaries share a
        // hash; changing any field after insertion into a hash-based collection changes the hash.
        return Objects.hash(id, repoId, typeId, typeName, language, ruleNumber, description, defectNumber,
            autoFixNumber, client, time, fixFileNum, fixLineNum, checkedFileNum, userDomain);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output starts with the class name, then one indented name: value line per field in
        // declaration order, each ended by the platform line separator, and finally a closing
        // brace.
        sb.append("class FixSummaryInfo {").append(System.lineSeparator());

        sb.append("    id: ").append(toIndentedString(id)).append(System.lineSeparator());
        sb.append("    repoId: ").append(toIndentedString(repoId)).append(System.lineSeparator());
        sb.append("    typeId: ").append(toIndentedString(typeId)).append(System.lineSeparator());
        sb.append("    typeName: ").append(toIndentedString(typeName)).append(System.lineSeparator());
        sb.append("    language: ").append(toIndentedString(language)).append(System.lineSeparator());
        sb.append("    ruleNumber: ").append(toIndentedString(ruleNumber)).append(System.lineSeparator());
        sb.append("    description: ").append(toIndentedString(description)).append(System.lineSeparator());
        sb.append("    defectNumber: ").append(toIndentedString(defectNumber)).append(System.lineSeparator());
        sb.append("    autoFixNumber: ").append(toIndentedString(autoFixNumber)).append(System.lineSeparator());
        sb.append("    client: ").append(toIndentedString(client)).append(System.lineSeparator());
        sb.append("    time: ").append(toIndentedString(time)).append(System.lineSeparator());
        sb.append("    fixFileNum: ").append(toIndentedString(fixFileNum)).append(System.lineSeparator());
        sb.append("    fixLineNum: ").append(toIndentedString(fixLineNum)).append(System.lineSeparator());
        sb.append("    checkedFileNum: ").append(toIndentedString(checkedFileNum)).append(System.lineSeparator());
        // userDomain is the last field printed; a new field needs its own line here as well as in
        // equals and hashCode to appear in all three.
        sb.append("    userDomain: ").append(toIndentedString(userDomain)).append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first line).
     */
    private String toIndentedString(java.lang.Object obj) {
        // A null field prints as the word null instead of throwing.
        if (obj == null) {
            return "null";
        }
        // Indents the continuation lines of a multi-line value by four spaces; only the platform
        // line separator is replaced, so a single-line value such as a Long comes back unchanged.
        return obj.toString().replace(System.lineSeparator(), "\n    ");
    }
}
