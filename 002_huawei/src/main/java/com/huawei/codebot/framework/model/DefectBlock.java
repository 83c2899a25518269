/*
 * Plain Jackson bean for one defect block, mapped to snake_case JSON keys through the field
 * annotations. It has no constructor, no validation and no link between fields, so any subset may
 * be null after reading partial JSON. Line pairs are stored exactly as given, with no check that
 * start is at most end. The nested StatusEnum carries its own wire text for the review status.
 */
package com.huawei.codebot.framework.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.huawei.codebot.framework.FixStatus;

/**
 * JSON model of one block of defect lines in a file and the lines that replace it, once as the
 * automatic fix and once as the manual fix. Every field starts null.
 */
public class DefectBlock {
    /**
     * Id of this block, the value that DefectBlockIndex.defectBlockId refers to.
     */
    @JsonProperty("id")
    private String id = null;

    /**
     * Start and end lines of the defect block, serialised as defect_block_start_line and
     * defect_block_end_line.
     */
    @JsonProperty("defect_block_start_line")
    private Integer defectBlockStartLine = null;

    @JsonProperty("defect_block_end_line")
    private Integer defectBlockEndLine = null;

    /**
     * Line pair of the replacement produced by the automatic fix, left null when no auto fix was
     * recorded.
     */
    @JsonProperty("auto_fixed_block_start_line")
    private Integer autoFixedBlockStartLine = null;

    @JsonProperty("auto_fixed_block_end_line")
    private Integer autoFixedBlockEndLine = null;

    /**
     * Line pair of the replacement from the manual fix, independent of the automatic pair.
     */
    @JsonProperty("manual_fixed_block_start_line")
    private Integer manualFixedBlockStartLine = null;

    @JsonProperty("manual_fixed_block_end_line")
    private Integer manualFixedBlockEndLine = null;

    /**
     * Fix status enum from the framework, serialised by whatever Jackson form FixStatus declares.
     */
    @JsonProperty("fix_status")
    private FixStatus fixStatus = null;

    /**
     * 修复块检视状态
     */
    public enum StatusEnum {
        NOT_REVIEWED("not_reviewed"),

        REVIEWED("reviewed");

        /**
         * The JSON text of the constant, used by both fromValue and toString.
         */
        private String value;

        StatusEnum(String value) {
            this.value = value;
        }

        /**
         * Jackson calls this to read a status; it matches the exact, case-sensitive text, so
         * "reviewed" gives REVIEWED. Any other text, including "Reviewed", returns null rather
         * than failing, and the field ends up null.
         */
        @JsonCreator
        public static StatusEnum fromValue(String text) {
            for (StatusEnum b : StatusEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        @Override
        @JsonValue
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Review status, written under the key "status".
     */
    @JsonProperty("status")
    private StatusEnum status = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getDefectBlockStartLine() {
        return defectBlockStartLine;
    }

    public void setDefectBlockStartLine(Integer defectBlockStartLine) {
        this.defectBlockStartLine = defectBlockStartLine;
    }

    public Integer getDefectBlockEndLine() {
        return defectBlockEndLine;
    }

    public void setDefectBlockEndLine(Integer defectBlockEndLine) {
        this.defectBlockEndLine = defectBlockEndLine;
    }

    public Integer getAutoFixedBlockStartLine() {
        return autoFixedBlockStartLine;
    }

    public void setAutoFixedBlockStartLine(Integer autoFixedBlockStartLine) {
        this.autoFixedBlockStartLine = autoFixedBlockStartLine;
    }

    public Integer getAutoFixedBlockEndLine() {
        return autoFixedBlockEndLine;
    }

    public void setAutoFixedBlockEndLine(Integer autoFixedBlockEndLine) {
        this.autoFixedBlockEndLine = autoFixedBlockEndLine;
    }

    public Integer getManualFixedBlockStartLine() {
        return manualFixedBlockStartLine;
    }

    public void setManualFixedBlockStartLine(Integer manualFixedBlockStartLine) {
        this.manualFixedBlockStartLine = manualFixedBlockStartLine;
    }

    public Integer getManualFixedBlockEndLine() {
        return manualFixedBlockEndLine;
    }

    public void setManualFixedBlockEndLine(Integer manualFixedBlockEndLine) {
        this.manualFixedBlockEndLine = manualFixedBlockEndLine;
    }

    public FixStatus getFixStatus() {
        return fixStatus;
    }

    public void setFixStatus(FixStatus fixStatus) {
        this.fixStatus = fixStatus;
    }

    /**
     * Null when never set or when the JSON held a status text that fromValue did not recognise.
     */
    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }
}
