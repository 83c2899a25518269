package com.huawei.codecheck.ide.api.model.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 *
 * 工具扫描的结果缺陷-基础类
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseDefectInfo {
    protected String buggyFilePath;
    protected String defectType;
    protected String analyzerName;
    protected String description;
    /**
     * Row and column values default to 0 and are stored exactly as given. Nothing here checks that
     * start comes before end or that values are positive.
     */
    protected int startRowNumber;
    protected int endRowNumber;
    protected int startColumnNumber;
    protected int endColumnNumber;
    protected String mainBuggyCode;
    protected String mergeKey;
    protected String extra;
    protected String language;
    /**
     * Null after the no-argument constructor until set. The list is kept and returned by
     * reference, not copied.
     */
    protected List<FixInfo> fixCode;

    /**
     * getter
     *
     * @return buggyFilePath
     */
    public String getBuggyFilePath() {
        // The hand-written accessors take precedence over the ones @Data would generate, because
        // Lombok leaves existing methods alone.
        return buggyFilePath;
    }

    /**
     * getter
     *
     * @return defectType
     */
    public String getDefectType() {
        return defectType;
    }

    /**
     * getter
     *
     * @return analyzerName
     */
    public String getAnalyzerName() {
        return analyzerName;
    }

    /**
     * getter
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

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
     * @return mainBuggyCode
     */
    public String getMainBuggyCode() {
        return mainBuggyCode;
    }

    /**
     * getter
     *
     * @return mergeKey
     */
    public String getMergeKey() {
        return mergeKey;
    }

    /**
     * getter
     *
     * @return extra
     */
    public String getExtra() {
        return extra;
    }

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
     * @return fixCode
     */
    public List<FixInfo> getFixCode() {
        return fixCode;
    }

    /**
     * setter
     *
     * @param buggyFilePath buggyFilePath
     */
    public void setBuggyFilePath(String buggyFilePath) {
        this.buggyFilePath = buggyFilePath;
    }

    /**
     * setter
     *
     * @param defectType defectType
     */
    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    /**
     * setter
     *
     * @param analyzerName analyzerName
     */
    public void setAnalyzerName(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    /**
     * setter
     *
     * @param description description
     */
    public void setDescription(String description) {
        this.description = description;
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
     * @param mainBuggyCode mainBuggyCode
     */
    public void setMainBuggyCode(String mainBuggyCode) {
        this.mainBuggyCode = mainBuggyCode;
    }

    /**
     * setter
     *
     * @param mergeKey mergeKey
     */
    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    /**
     * setter
     *
     * @param extra extra
     */
    public void setExtra(String extra) {
        this.extra = extra;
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
     * @param fixCode fixCode
     */
    public void setFixCode(List<FixInfo> fixCode) {
        this.fixCode = fixCode;
    }

}
