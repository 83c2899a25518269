package com.huawei.codebot.framework.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON model pointing at one {@link DefectBlock} of a defect file, by the two ids.
 */
public class DefectBlockIndex {
    @JsonProperty("defect_file_id")
    private String defectFileId = null;

    @JsonProperty("defect_block_id")
    private String defectBlockId = null;

    public String getDefectFileId() {
        return defectFileId;
    }

    public void setDefectFileId(String defectFileId) {
        this.defectFileId = defectFileId;
    }

    public String getDefectBlockId() {
        return defectBlockId;
    }

    public void setDefectBlockId(String defectBlockId) {
        this.defectBlockId = defectBlockId;
    }
}
