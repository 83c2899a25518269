/*
 * Records one flagged function call: the file, the function name or signature, its line and its
 * RiskFuncCallType.
 */
package com.huawei.codebot.codeparsing.cxx;

public class PotentialRiskFuncCallInfo {
    private String filePath;
    private String funcName;
    private int funcLine = -1;
    private RiskFuncCallType riskFuncType = RiskFuncCallType.SECURITY_FUNC;

    /**
     * Constructor with arguments.
     *
     * @param filePath file path.
     * @param funcName function name/signature.
     * @param funcLine line number.
     * @param riskFuncType function type.
     */
    public PotentialRiskFuncCallInfo(String filePath, String funcName, int funcLine, RiskFuncCallType riskFuncType) {
        // Stores the arguments as given, without the null checks the path and name setters make.
        this.filePath = filePath;
        this.funcName = funcName;
        this.funcLine = funcLine;
        this.riskFuncType = riskFuncType;
    }

    public void setFilePath(String filePath) {
        // A null path is ignored and the previous value kept; setFuncName does the same, while
        // setFuncLine and setRiskFuncType store whatever they get.
        if (filePath == null) {
            return;
        }
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFuncName(String name) {
        if (name == null) {
            return;
        }
        this.funcName = name;
    }

    public String getFuncName() {
        return this.funcName;
    }

    public void setFuncLine(int line) {
        this.funcLine = line;
    }

    public int getFuncLine() {
        return this.funcLine;
    }

    public void setRiskFuncType(RiskFuncCallType riskFuncType) {
        this.riskFuncType = riskFuncType;
    }

    public RiskFuncCallType getRiskFuncType() {
        return this.riskFuncType;
    }
}
