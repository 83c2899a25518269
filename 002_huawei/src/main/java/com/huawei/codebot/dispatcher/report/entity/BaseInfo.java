/*
 * Holds report header values (tool name, version, code line count, source file count, compile
 * rate) and the lists of errors and code snippets. addError turns each DefectInfo into one Error
 * that holds a single Event with a SourceLocation. It appends to whatever list getErrors returns,
 * so a list installed through setErrors receives the new entries. The other members are plain
 * state with getters and setters.
 */
package com.huawei.codebot.dispatcher.report.entity;

import com.huawei.codebot.dispatcher.report.ReportUtil;
import com.huawei.codecheck.uccp.api.bean.defect.DefectInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseInfo {

    private String tool = "CodeCheck-JDT";

    private String version;

    /**
     * -1 marks a code line count that has not been set yet; setCodeLine replaces it.
     */
    private int codeLine = -1;

    private int sourceFilesNum;

    private String compileRate;

    private List<Error> errors = new ArrayList<Error>();

    private List<CodeSnippet> codeSnippets = new ArrayList<CodeSnippet>();

    public List<Error> getErrors() {
        return errors;
    }

    /**
     * Appends one Error per array element, in array order; an empty array adds nothing. Existing
     * errors are kept, so passing the same defects twice yields duplicate entries with equal merge
     * keys.
     */
    public void addError(DefectInfo[] infoArray) {
        Arrays.stream(infoArray).forEach((info) -> {
            Error newError = new Error();
            newError.setChecker(info.getDefectType());
            newError.setDescription(info.getDescription());
            newError.setFile(info.getBuggyFilePath());
            String extra = info.getMainBuggyLine() +
                    "-" + info.getMainBuggyColumn() + "-" + info.getDescription();
            ReportUtil.MergeKeyInfo mergeKeyInfo = new ReportUtil.MergeKeyInfo();
            mergeKeyInfo.setRuleId(info.getDefectType());
            mergeKeyInfo.setFileName(info.getBuggyFilePath());
            mergeKeyInfo.setExtraMsg(extra);
            mergeKeyInfo.setMainBuggyCode(info.getMainBuggyCode());
            // The merge key is derived from rule id, file path, the extra text and the main buggy
            // code together, so a change in any of them gives a different input to
            // generateMergeKey.
            newError.setMergeKey(ReportUtil.generateMergeKey(mergeKeyInfo));

            Event newEvent = new Event();
            newEvent.setLine(info.getMainBuggyLine());
            newEvent.setColumn(info.getMainBuggyColumn());
            newEvent.setDescription(info.getDescription());
            SourceLocation newLocation = new SourceLocation();
            newLocation.setPath(info.getBuggyFilePath());
            // The hash of the main buggy code is stored on the location and also prefixes the
            // snippet reference below.
            String md5 = ReportUtil.md5(info.getMainBuggyCode());
            newLocation.setSourceMd5(md5);
            newLocation.setCodeSnippet(md5 + "#" + info.getBuggyFilePath() + ":" + info.getMainBuggyLine() +
                    ":" + info.getMainBuggyLine());
            newEvent.setSourceLocation(newLocation);

            // Each error built here carries exactly one event, and that event keeps Event's
            // default main flag of true.
            newError.getEvents().add(newEvent);
            getErrors().add(newError);
        });
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCodeLine(int codeLine) {
        this.codeLine = codeLine;
    }

    public void setSourceFilesNum(int sourceFilesNum) {
        this.sourceFilesNum = sourceFilesNum;
    }

    public void setCompileRate(String compileRate) {
        this.compileRate = compileRate;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public void setCodeSnippets(List<CodeSnippet> codeSnippets) {
        this.codeSnippets = codeSnippets;
    }

    public String getTool() {
        return tool;
    }

    public String getVersion() {
        return version;
    }

    public int getCodeLine() {
        return codeLine;
    }

    public int getSourceFilesNum() {
        return sourceFilesNum;
    }

    public String getCompileRate() {
        return compileRate;
    }

    public List<CodeSnippet> getCodeSnippets() {
        return codeSnippets;
    }
}
