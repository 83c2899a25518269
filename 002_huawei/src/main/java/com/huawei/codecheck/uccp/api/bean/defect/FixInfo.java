package com.huawei.codecheck.uccp.api.bean.defect;

/**
 * 实际上描述了修复的行列信息，以及对应的修复信息
 *
 */
public class FixInfo {
    /**
     * Together with endLineNumber, startCharacter and endCharacter this marks the span the fix
     * covers; no constructor checks that start comes before end.
     */
    private int startingLineNumber;

    /**
     * endLineNumber字段，对应缺陷出错的结束行
     */
    private int endLineNumber;

    /**
     * startCharacter字段，对应缺陷出错的开始列，默认值为0
     */
    private int startCharacter = 0;

    /**
     * endCharacter字段，对应缺陷出错的结束列，默认值为1024
     */
    private int endCharacter = 1024;

    /**
     * 修复前的代码
     */
    private String beforeFixCode;

    /**
     * 修复后的代码
     */
    private String afterFixCode;

    /**
     * filePath字段,修复的文件
     */
    private String filePath;

    /**
     * 描述修复的说明
     */
    private String desc;

    /**
     * This is the FixType of this package, not the one in the IDE report model, although the
     * constant names match.
     */
    private FixType type;

    /**
     * the default fix for rules without fix
     */
    public FixInfo() {
        // All positions are 0 here, including endCharacter, so the 1024 field default never
        // survives; the text fields are empty and desc is null.
        this(0, 0, 0,
                0, "", "",
                "", FixType.NONE);
    }

    /**
     * fix info construct.
     *
     * @param startingLineNumber starting line.
     * @param endLineNumber      end line.
     * @param startCharacter     starting character.
     * @param endCharacter       end character.
     * @param beforeFixCode      before fix code.
     * @param afterFixCode       after fix code.
     * @param filePath           file path.
     * @param type               fix type.
     */
    public FixInfo(int startingLineNumber, int endLineNumber, int startCharacter,
                   int endCharacter, String beforeFixCode, String afterFixCode,
                   String filePath, FixType type) {
        // The description is left null; set it later with setDesc or use the nine-argument form.
        this(startingLineNumber, endLineNumber, startCharacter, endCharacter, beforeFixCode, afterFixCode,
                filePath, type, null);
    }

    /**
     * fix info construct.
     *
     * @param startingLineNumber starting line.
     * @param endLineNumber      end line.
     * @param startCharacter     starting character.
     * @param endCharacter       end character.
     * @param beforeFixCode      before fix code.
     * @param afterFixCode       after fix code.
     * @param filePath           file path.
     * @param type               fix type.
     * @param desc               the fix description.
     */
    public FixInfo(int startingLineNumber, int endLineNumber, int startCharacter,
                   int endCharacter, String beforeFixCode, String afterFixCode,
                   String filePath, FixType type, String desc) {
        // Both constructors assign every position, so the field initializers 0 and 1024 apply to
        // no instance.
        this.startingLineNumber = startingLineNumber;
        this.endLineNumber = endLineNumber;
        this.startCharacter = startCharacter;
        this.endCharacter = endCharacter;
        this.beforeFixCode = beforeFixCode;
        this.afterFixCode = afterFixCode;
        this.filePath = filePath;
        this.type = type;
        this.desc = desc;
    }

    /**
     * getter of startingLineNumber.
     *
     * @return startingLineNumber.
     */
    public int getStartingLineNumber() {
        return startingLineNumber;
    }

    /**
     * the setter method of startingLineNumber.
     *
     * @param startingLineNumber startingLineNumber.
     */
    public void setStartingLineNumber(int startingLineNumber) {
        this.startingLineNumber = startingLineNumber;
    }

    /**
     * getter of endLineNumber.
     *
     * @return endLineNumber.
     */
    public int getEndLineNumber() {
        return endLineNumber;
    }

    /**
     * the setter method of endLineNumber.
     *
     * @param endLineNumber endLineNumber.
     */
    public void setEndLineNumber(int endLineNumber) {
        this.endLineNumber = endLineNumber;
    }

    /**
     * getter of startCharacter.
     *
     * @return startCharacter.
     */
    public int getStartCharacter() {
        return startCharacter;
    }

    /**
     * the setter method of startCharacter.
     *
     * @param startCharacter startCharacter.
     */
    public void setStartCharacter(int startCharacter) {
        this.startCharacter = startCharacter;
    }

    /**
     * getter of endCharacter.
     *
     * @return endCharacter.
     */
    public int getEndCharacter() {
        return endCharacter;
    }

    /**
     * the setter method of endCharacter.
     *
     * @param endCharacter endCharacter.
     */
    public void setEndCharacter(int endCharacter) {
        this.endCharacter = endCharacter;
    }

    /**
     * getter of beforeFixCode.
     *
     * @return beforeFixCode.
     */
    public String getBeforeFixCode() {
        return beforeFixCode;
    }

    /**
     * the setter method of beforeFixCode.
     *
     * @param beforeFixCode beforeFixCode.
     */
    public void setBeforeFixCode(String beforeFixCode) {
        this.beforeFixCode = beforeFixCode;
    }

    /**
     * getter of afterFixCode.
     *
     * @return afterFixCode.
     */
    public String getAfterFixCode() {
        return afterFixCode;
    }

    /**
     * the setter method of afterFixCode.
     *
     * @param afterFixCode afterFixCode.
     */
    public void setAfterFixCode(String afterFixCode) {
        this.afterFixCode = afterFixCode;
    }

    /**
     * getter of filePath.
     *
     * @return filePath.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * the setter method of filePath.
     *
     * @param filePath filePath.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * getter of type.
     *
     * @return type.
     */
    public FixType getType() {
        return type;
    }

    /**
     * the setter method of type.
     *
     * @param type type.
     */
    public void setType(FixType type) {
        this.type = type;
    }

    /**
     * the setter method of desc.
     *
     * @param desc the fix description.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * getter of desc.
     *
     * @return fix description.
     */
    public String getDesc() {
        return desc;
    }
}
