/*
 * Holds seven string attributes that describe one defect rule, with Lombok generating the
 * accessors and toString, and defines value equality over all seven fields so that instances
 * behave consistently in hash-based collections.
 */
package com.huawei.fixbot.codecheck.metrics;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class MammothRuleInfo {
    private String defect_type;
    private String defect_level;
    private String analyzer_name;
    private String criterion_type;
    private String criterion_major_type;
    private String criterion_minor_type;
    private String criterion_description;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a MammothRuleInfo, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MammothRuleInfo that = (MammothRuleInfo) o;
        return Objects.equals(defect_type, that.defect_type) && Objects.equals(
            defect_level, that.defect_level) && Objects.equals(analyzer_name,
            that.analyzer_name) && Objects.equals(criterion_type, that.criterion_type)
            && Objects.equals(criterion_major_type, that.criterion_major_type)
            && Objects.equals(criterion_minor_type,
            that.criterion_minor_type) && Objects.equals(
            criterion_description, that.criterion_description);
    }

    /**
     * Hashes exactly the seven fields that equals compares, so equal instances get equal hash
     * codes; changing one method without the other breaks HashMap and HashSet lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hash(defect_type, defect_level, analyzer_name, criterion_type,
            criterion_major_type, criterion_minor_type, criterion_description);
    }
}
