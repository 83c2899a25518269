package com.huawei.codecheck.uccp.api.bean.defect;

import java.util.List;
import java.util.UUID;

/**
 * DefectInfo,a class for abstract defect.
 */
public class DefectInfo {
    /**
     * buggy file path,like D:/temp/main.cpp.
     */
    private String buggyFilePath = null;

    /**
     * uuid for the defect.
     */
    private String bugId = null;

    /**
     * defect level.
     * 缺陷等级
     */
    private String defectLevel = null;

    /*
     *  rule id to mark the defect type.
     * 缺陷类型
     */
    private String defectType = null;

    /*
     *  analyzer who found the defect.
     *  辅助类信息，记录是哪一个 analyzer 。
     */

    private String analyzerName = null;

    /*
     *  缺陷描述信息
     */
    private String description = null;

    /*
     *  where the defect occurs.
     *  辅助类信息，代表出现缺陷的行
     */
    private int mainBuggyLine = -1;

    /*
     * 辅助类信息，代表出现缺陷的列
     */
    private int mainBuggyColumn = 0;

    /*
     *  code snippet where the bug occurs.
     *  辅助类信息，代表出现缺陷的代码信息
     */
    private String mainBuggyCode = null;

    /**
     * fix_code字段
     */
    private List<FixInfo> fixCode = null;


    /**
     * merge_key字段
     */
    private String mergeKey;

    /**
     * extra字段
     */
    private String extra = "";

    /**
     * contain the language type
     */
    private String language;


    /**
     * defect info construct.
     */
    public DefectInfo() {
    }

    /**
     * defect info construct with a generated bug id.
     *
     * @param analyzerName analyzerName.
     */
    public DefectInfo(String analyzerName) {
        // Only this constructor and the full one create a bugId; the no-argument constructor
        // leaves it null, and line stays -1.
        this.bugId = UUID.randomUUID().toString();
        this.analyzerName = analyzerName;
    }

    /**
     * defect info construct.
     *
     * @param analyzerName     analyzerName.
     * @param defectType       defectType.
     * @param description      description.
     * @param buggyFilePath    buggyFilePath.
     * @param mainBuggyCode    mainBuggyCode.
     * @param mainBuggyLine    mainBuggyLine.
     */
    public DefectInfo(String analyzerName, String defectType, String description, String buggyFilePath,
                      String mainBuggyCode, int mainBuggyLine) {
        // Resolves to the ten-argument constructor, so level, merge key, fix list and even extra
        // end up null, not the empty string default.
        this(analyzerName, defectType, description, buggyFilePath, mainBuggyCode, mainBuggyLine, null, null,
                null, null);
    }

    /**
     * defect info construct.
     *
     * @param analyzerName     analyzerName.
     * @param defectType       defectType.
     * @param description      description.
     * @param buggyFilePath    buggyFilePath.
     * @param mainBuggyCode    mainBuggyCode.
     * @param mainBuggyLine    mainBuggyLine.
     * @param mainBuggyColumn  mainBuggyColumn.
     */
    public DefectInfo(String analyzerName, String defectType, String description, String buggyFilePath,
        String mainBuggyCode, int mainBuggyLine, int mainBuggyColumn) {
        // Keeps the given column; level, merge key, extra and fix list are all null.
        this(analyzerName, defectType, description, buggyFilePath, mainBuggyCode, mainBuggyLine,
        mainBuggyColumn, null, null, null, null);
    }

    /**
     * defect info construct.
     *
     * @param analyzerName     analyzerName.
     * @param defectType       defectType.
     * @param description      description.
     * @param buggyFilePath    buggyFilePath.
     * @param mainBuggyCode    mainBuggyCode.
     * @param mainBuggyLine    mainBuggyLine.
     * @param defectLevel      defectLevel.
     * @param mergeKey         mergeKey.
     * @param extra            extra.
     * @param fixCode          fixCode.
     */
    public DefectInfo(String analyzerName, String defectType, String description, String buggyFilePath,
        String mainBuggyCode, int mainBuggyLine, String defectLevel, String mergeKey, String extra,
                        List<FixInfo> fixCode) {
        // Column is fixed at 0 here; use the eleven-argument form to keep a known column.
        this(analyzerName, defectType, description, buggyFilePath, mainBuggyCode, mainBuggyLine, 0, defectLevel,
                mergeKey, extra, fixCode);
    }

    /**
     * defect info construct.
     *
     * @param analyzerName     analyzerName.
     * @param defectType       defectType.
     * @param description      description.
     * @param buggyFilePath    buggyFilePath.
     * @param mainBuggyCode    mainBuggyCode.
     * @param mainBuggyLine    mainBuggyLine.
     * @param defectLevel      defectLevel.
     * @param mergeKey         mergeKey.
     * @param extra            extra.
     * @param fixCode          fixCode.
     * @param mainBuggyColumn  mainBuggyColumn.
     */
    public DefectInfo(String analyzerName, String defectType, String description, String buggyFilePath,
        String mainBuggyCode, int mainBuggyLine, int mainBuggyColumn, String defectLevel, String mergeKey,
        String extra, List<FixInfo> fixCode) {
        // Every call draws a fresh random id, so two defects built from equal data still differ by
        // bugId; setBugId is the only way to reuse one.
        this.bugId = UUID.randomUUID().toString();
        this.analyzerName = analyzerName;
        this.defectType = defectType;
        this.description = description;
        this.buggyFilePath = buggyFilePath;
        this.mainBuggyCode = mainBuggyCode;
        this.mainBuggyLine = mainBuggyLine;
        this.mainBuggyColumn = mainBuggyColumn;
        this.defectLevel = defectLevel;
        this.mergeKey = mergeKey;
        // Overwrites the "" field default, so a null argument leaves extra null.
        this.extra = extra;
        // The caller's list is stored as is; later changes to it show through getFixCode.
        this.fixCode = fixCode;
    }

    /**
     * getter of buggyFilePath.
     *
     * @return buggyFilePath.
     */
    public String getBuggyFilePath() {
        return buggyFilePath;
    }

    /**
     * the setter method of buggyFilePath.
     *
     * @param buggyFilePath buggyFilePath.
     */
    public void setBuggyFilePath(String buggyFilePath) {
        this.buggyFilePath = buggyFilePath;
    }

    /**
     * getter of bugId.
     *
     * @return bugId.
     */
    public String getBugId() {
        return bugId;
    }

    /**
     * the setter method of bugId.
     *
     * @param bugId bugId.
     */
    public void setBugId(String bugId) {
        // Replaces the generated id; nothing here checks the format or uniqueness of the new
        // value.
        this.bugId = bugId;
    }

    /**
     * getter of defectLevel.
     *
     * @return defectLevel.
     */
    public String getDefectLevel() {
        return defectLevel;
    }

    /**
     * the setter method of defectLevel.
     *
     * @param defectLevel defectLevel.
     */
    public void setDefectLevel(String defectLevel) {
        this.defectLevel = defectLevel;
    }

    /**
     * getter of defectType.
     *
     * @return defectType.
     */
    public String getDefectType() {
        return defectType;
    }

    /**
     * the setter method of defectType.
     *
     * @param defectType defectType.
     */
    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    /**
     * getter of analyzerName.
     *
     * @return analyzerName.
     */
    public String getAnalyzerName() {
        return analyzerName;
    }

    /**
     * the setter method of analyzerName.
     *
     * @param analyzerName analyzerName.
     */
    public void setAnalyzerName(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    /**
     * getter of description.
     *
     * @return description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * the setter method of description.
     *
     * @param description description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * getter of mainBuggyLine.
     *
     * @return mainBuggyLine.
     */
    public int getMainBuggyLine() {
        return mainBuggyLine;
    }

    /**
     * the setter method of mainBuggyLine.
     *
     * @param mainBuggyLine mainBuggyLine.
     */
    public void setMainBuggyLine(int mainBuggyLine) {
        this.mainBuggyLine = mainBuggyLine;
    }

    /**
     * getter of mainBuggyColumn.
     *
     * @return mainBuggyColumn.
     */
    public int getMainBuggyColumn() {
        return mainBuggyColumn;
    }

    /**
     * the setter method of mainBuggyColumn.
     *
     * @param mainBuggyColumn mainBuggyColumn.
     */
    public void setMainBuggyColumn(int mainBuggyColumn) {
        this.mainBuggyColumn = mainBuggyColumn;
    }

    /**
     * getter of mainBuggyCode.
     *
     * @return mainBuggyCode.
     */
    public String getMainBuggyCode() {
        return mainBuggyCode;
    }

    /**
     * the setter method of mainBuggyCode.
     *
     * @param mainBuggyCode mainBuggyCode.
     */
    public void setMainBuggyCode(String mainBuggyCode) {
        this.mainBuggyCode = mainBuggyCode;
    }

    /**
     * getter of fixCode.
     *
     * @return fixCode.
     */
    public List<FixInfo> getFixCode() {
        // May be null when the defect was built without a fix list; this is the same list object
        // that was stored.
        return fixCode;
    }

    /**
     * the setter method of fixCode.
     *
     * @param fixCode fixCode.
     */
    public void setFixCode(List<FixInfo> fixCode) {
        this.fixCode = fixCode;
    }

    /**
     * getter of mergeKey.
     *
     * @return mergeKey.
     */
    public String getMergeKey() {
        return mergeKey;
    }

    /**
     * the setter method of mergeKey.
     *
     * @param mergeKey mergeKey.
     */
    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    /**
     * getter of extra.
     *
     * @return extra.
     */
    public String getExtra() {
        return extra;
    }

    /**
     * the setter method of extra.
     *
     * @param extra extra.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * get the language type
     *
     * @return language
     */
    public String getLanguage() {
        // No constructor sets this, so it is null until setLanguage is called.
        return this.language;
    }

    /**
     * set the language
     *
     * @param language language type
     */
    public void setLanguage(String language) {
        this.language = language;
    }
}
