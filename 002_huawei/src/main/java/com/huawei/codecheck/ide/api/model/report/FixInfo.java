package com.huawei.codecheck.ide.api.model.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *
 * 工具扫描的结果缺陷-修复示例的典型信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FixInfo {
    private int startRowNumber;
    private int endRowNumber;
    private int startColumnNumber;
    private int endColumnNumber;
    private String beforeFixCode;
    private String afterFixCode;
    private String filePath;
    /**
     * The NONE default holds only after the no-argument constructor. Because the field is not
     * final, the all-arguments constructor assigns whatever is passed, including null.
     */
    private FixType type = FixType.NONE;
    private String desc;

    /**
     * getter
     *
     * @return startRowNumber
     */
    public int getStartRowNumber() {
        return startRowNumber;
    }

    /**
     * getter
     *
     * @return endRowNumber
     */
    public int getEndRowNumber() {
        return endRowNumber;
    }

    /**
     * getter
     *
     * @return startColumnNumber
     */
    public int getStartColumnNumber() {
        return startColumnNumber;
    }

    /**
     * getter
     *
     * @return endColumnNumber
     */
    public int getEndColumnNumber() {
        return endColumnNumber;
    }

    /**
     * getter
     *
     * @return beforeFixCode
     */
    public String getBeforeFixCode() {
        return beforeFixCode;
    }

    /**
     * getter
     *
     * @return afterFixCode
     */
    public String getAfterFixCode() {
        return afterFixCode;
    }

    /**
     * getter
     *
     * @return filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * getter
     *
     * @return type
     */
    public FixType getType() {
        return type;
    }

    /**
     * getter
     *
     * @return desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * setter
     *
     * @param startRowNumber startRowNumber
     */
    public void setStartRowNumber(int startRowNumber) {
        this.startRowNumber = startRowNumber;
    }

    /**
     * setter
     *
     * @param endRowNumber endRowNumber
     */
    public void setEndRowNumber(int endRowNumber) {
        this.endRowNumber = endRowNumber;
    }

    /**
     * setter
     *
     * @param startColumnNumber startColumnNumber
     */
    public void setStartColumnNumber(int startColumnNumber) {
        this.startColumnNumber = startColumnNumber;
    }

    /**
     * setter
     *
     * @param endColumnNumber endColumnNumber
     */
    public void setEndColumnNumber(int endColumnNumber) {
        this.endColumnNumber = endColumnNumber;
    }

    /**
     * setter
     *
     * @param beforeFixCode beforeFixCode
     */
    public void setBeforeFixCode(String beforeFixCode) {
        this.beforeFixCode = beforeFixCode;
    }

    /**
     * setter
     *
     * @param afterFixCode afterFixCode
     */
    public void setAfterFixCode(String afterFixCode) {
        this.afterFixCode = afterFixCode;
    }

    /**
     * setter
     *
     * @param filePath filePath
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * setter
     *
     * @param type type
     */
    public void setType(FixType type) {
        // There is no null check: passing null replaces the NONE default, so readers of getType
        // cannot rely on a non-null value.
        this.type = type;
    }

    /**
     * setter
     *
     * @param desc desc
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

}
