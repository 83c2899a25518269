/*
 * Carries the options for one run: repository and output paths, rule selection, files and paths to
 * scan, caller mode, formatting and thread settings. Most setters take Object and cast it, so
 * callers can pass untyped values, and a value of the wrong type fails with ClassCastException at
 * the cast. Several setters derive more state: setRules fills ruleSet and rule, setCaller sets the
 * mode read by the isCalledBy methods, and fixedFilePath falls back to repoPath. That fallback
 * reads repoPath at the moment it runs, so repoPath should be set before setFixedFilePath is
 * called.
 */
package com.huawei.codebot.framework;

import com.huawei.codebot.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FixBotArguments {
    private String repoID;

    private String repoPath;

    private String rules;

    private String outputPath;

    private boolean checkWithEDKII;

    private List<String> filesToCheck;

    private List<String> includePaths;

    private String exclude;

    private String[] ignoredList;

    private String fixedFilePath;

    /**
     * Holds the rules string only when it names exactly one rule; otherwise it stays at its
     * earlier value, null by default.
     */
    private String rule = null;

    private String buildPath;

    private List<String> scanPaths;

    private List<String> warningFilterPaths;

    private String version;

    private boolean onlyCheck;

    private boolean outputSarifFormat;

    /**
     * Starts empty; setRules replaces it only for a non-blank rules string.
     */
    private Set<String> ruleSet = new HashSet<>();

    private List<List<Integer>> codeRange;

    private boolean copyAndFixFlagforOneClick;

    private String userDomainId;

    private String fixbotDir;

    /**
     * Holds 0, 1 or 2 as chosen by setCaller, and is read by isCalledByCLI, isCalledByCodecheck
     * and isCalledByIDE; with setCaller never called it stays 0.
     */
    private int mode;

    private String caller;

    private String pythonStylePath;

    private String pythonStyleOptions;

    private boolean oneClick;

    private List<String> formatRuleList = new ArrayList<>();

    /**
     * The default of 10 stays unless setThreadNum receives a value made only of digits.
     */
    private int threadNum = 10;



    /**
     * Sets only repository path, ignore list and version; every other field keeps its default.
     */
    public FixBotArguments(String subjectProjectOrModuleCodeFolder, String[] ignoreList,
                           String versionNumber) {
        setRepoPath(subjectProjectOrModuleCodeFolder);
        setIgnoredList(ignoreList);
        setVersion(versionNumber);
    }

    public FixBotArguments() {

    }

    public List<List<Integer>> getCodeRange() {
        return codeRange;
    }

    /**
     * The cast is unchecked, so element types are not verified here; a wrong element type fails
     * only when an element is later read as Integer.
     */
    public void setCodeRange(Object codeRange) {
        this.codeRange = (List<List<Integer>>) codeRange;
    }

    public boolean isCopyAndFixFlagforOneClick() {
        return copyAndFixFlagforOneClick;
    }

    /**
     * A null argument leaves the current value, false by default; the boolean setters for
     * checkWithEDKII, onlyCheck and outputSarifFormat follow the same rule.
     */
    public void setCopyAndFixFlagforOneClick(Object copyAndFixFlagforOneClick) {
        if (copyAndFixFlagforOneClick != null) {
            this.copyAndFixFlagforOneClick = (boolean) copyAndFixFlagforOneClick;
        }
    }

    public List<String> getScanPaths() {
        return scanPaths;
    }

    public void setScanPaths(List<String> scanPaths) {
        this.scanPaths = scanPaths;
    }

    public List<String> getWarningFilterPaths() {
        return warningFilterPaths;
    }

    public void setWarningFilterPaths(Object warningFilterPaths) {
        this.warningFilterPaths = (List<String>) warningFilterPaths;
    }

    public String getRepoID() {
        return repoID;
    }

    public void setRepoID(Object repoID) {
        this.repoID = (String) repoID;
    }

    public void setRepoPath(Object repoPath) {
        this.repoPath = (String) repoPath;
    }

    public String getRepoPath() {
        return repoPath;
    }

    public void loadRuleOptions(String configFile) {
        RuleOptions.loadOptions(configFile);
    }

    /**
     * When the stored value is blank, falls back to repoPath and keeps that value for later calls.
     */
    public String getFixedFilePath() {
        if (StringUtils.isBlank(fixedFilePath)) {
            fixedFilePath = repoPath;
        }
        return fixedFilePath;
    }

    /**
     * A non-blank path is normalized through FileUtils; a null or blank one is replaced by the
     * current repoPath, e.g. null after setRepoPath("/r") stores "/r".
     */
    public void setFixedFilePath(Object fixedFilePath) {
        this.fixedFilePath = (String) fixedFilePath;
        if (StringUtils.isNotBlank(this.fixedFilePath)) {
            this.fixedFilePath = FileUtils.getNormalizedPath(this.fixedFilePath);
        } else {
            this.fixedFilePath = repoPath;
        }
    }

    /**
     * Splits on commas without trimming: "R1,R2" gives a two-element set and leaves rule as it
     * was, while "R1" gives the set {R1} and rule "R1". A blank string changes neither ruleSet nor
     * rule.
     */
    public void setRules(Object rules) {
        this.rules = (String) rules;
        if (StringUtils.isNotBlank(this.rules)) {
            ruleSet = new HashSet<>(Arrays.asList(this.rules.split(",")));
        }
        if (StringUtils.isNotBlank(this.rules) && ruleSet != null && ruleSet.size() == 1) {
            rule = this.rules;
        }
    }

    public void setRuleSet(Set<String> ruleSet) {
        this.ruleSet = ruleSet;
    }

    public Set<String> getRuleSet() {
        return ruleSet;
    }

    public List<String> getFormatRuleList() {
        return formatRuleList;
    }

    public void setFormatRuleList(List<String> formatRuleList) {
        this.formatRuleList = formatRuleList;
    }

    public String getRule() {
        return rule;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildPath() {
        return buildPath;
    }

    public void setBuildPath(Object buildPath) {
        this.buildPath = (String) buildPath;
    }

    public String[] getIgnoredList() {
        return ignoredList;
    }

    public void setIgnoredList(String[] ignoredList) {
        this.ignoredList = ignoredList;
    }

    public List<String> getFilesToCheck() {
        return filesToCheck;
    }

    public void setFilesToCheck(Object filesToCheck) {
        this.filesToCheck =(List<String>) filesToCheck;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public void setIncludePaths(List<String> includePaths) {
        this.includePaths = includePaths;
    }

    public String getExclude() {
        return exclude;
    }

    /**
     * Null leaves the earlier exclude value in place.
     */
    public void setExclude(Object obj) {
        if (obj != null) {
            this.exclude = (String) obj;
        }
    }

    public String getUserDomainId() {
        return userDomainId;
    }

    public void setUserDomainId(Object userDomainId) {
        this.userDomainId = (String) userDomainId;
    }

    public String getFixbotDir() {
        return fixbotDir;
    }

    public void setFixbotDir(Object fixbotDir) {
        this.fixbotDir = (String) fixbotDir;
    }

    public boolean isCheckWithEDKII() {
        return checkWithEDKII;
    }

    public void setCheckWithEDKII(Object checkWithEDKII) {
        if (checkWithEDKII != null) {
            this.checkWithEDKII = (boolean) checkWithEDKII;
        }
    }

    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    public void setOnlyCheck(Object onlyCheck) {
        if (onlyCheck != null) {
            this.onlyCheck = (boolean) onlyCheck;
        }
    }

    public boolean isOutputSarifFormat() {
        return outputSarifFormat;
    }

    public void setOutputSarifFormat(Object outputSarifFormat) {
        if (outputSarifFormat != null) {
            this.outputSarifFormat = (boolean) outputSarifFormat;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(Object outputPath) {
        this.outputPath = (String) outputPath;
    }

    public String getPythonStyleOptions() {
        return pythonStyleOptions;
    }

    public void setPythonStyleOptions(Object pythonStyleOptions) {
        this.pythonStyleOptions = (String) pythonStyleOptions;
    }

    public String getCaller() {
        return caller;
    }

    /**
     * The two recognized caller strings map to 1 and 2 by exact, case-sensitive match; any other
     * value, including null, gives 0, which isCalledByCLI reports.
     */
    public void setCaller(Object caller) {
        this.caller = (String) caller;
        if ("codecheck".equals(caller)) {
            this.mode = 1;
        } else if ("ide".equals(caller)) {
            this.mode = 2;
        } else {
            this.mode = 0;
        }
    }

    public boolean isCalledByCLI() {
        return this.mode == 0;
    }

    public boolean isCalledByCodecheck() {
        return this.mode == 1;
    }

    public boolean isCalledByIDE() {
        return this.mode == 2;
    }

    public boolean isOneClick() {
        return oneClick;
    }

    public void setOneClick(boolean oneClick) {
        this.oneClick = oneClick;
    }

    public String getPythonStylePath() {
        return pythonStylePath;
    }

    public void setPythonStylePath(String pythonStylePath) {
        this.pythonStylePath = pythonStylePath;
    }

    public void setDummyObject(Object dummy) {
        // intentionally empty: the value is ignored
    }

    public int getThreadNum() {
        return threadNum;
    }

    /**
     * String.valueOf turns null into "null", which fails the digit check. "8" sets 8, while "-1",
     * "8.0" or "" keep the current count. A digit string too large for int makes parseInt throw
     * NumberFormatException.
     */
    public void setThreadNum(Object threadNum) {
        String threadStr = String.valueOf(threadNum);
        if (threadStr.matches("\\d+")) {
            this.threadNum = Integer.parseInt(threadStr);
        }
    }

    /**
     * Overload for an untyped value: a comma-separated string is split without trimming, e.g.
     * "a,b" gives [a, b], and null leaves the list unchanged. Arrays.asList returns a fixed-size
     * list, so the stored list cannot grow or shrink.
     */
    public void setIncludePaths(Object obj) {
        if (obj != null) {
            String str = (String) obj;
            this.setIncludePaths(Arrays.asList(str.split(",")));
        }
    }
}
