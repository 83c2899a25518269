/*
 * Carries the progress of a fix run for one repository as a JSON-mapped bean: a numeric progress
 * value, an error flag with its message, and a completion flag. The only constructor takes all
 * five values in field order, and each field then has a plain getter and setter, with boolean
 * getters using the is prefix.
 */
package com.huawei.codebot.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FixProcessInfo {
    @JsonProperty("repo_id")
    private String repoId;

    @JsonProperty("fix_process")
    private double fixProcess;

    @JsonProperty("fix_error")
    private boolean fixError;

    @JsonProperty("fix_error_info")
    private String fixErrorInfo;

    @JsonProperty("fix_end")
    private boolean fixEnd;

    /**
     * Arguments go in the same order as the fields, and nothing here checks that fixErrorInfo
     * agrees with fixError.
     */
    public FixProcessInfo(String repoId, double fixProcess, boolean fixError, String fixErrorInfo, boolean fixEnd) {
        this.repoId = repoId;
        this.fixProcess = fixProcess;
        this.fixError = fixError;
        this.fixErrorInfo = fixErrorInfo;
        this.fixEnd = fixEnd;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public double getFixProcess() {
        return fixProcess;
    }

    public void setFixProcess(double fixProcess) {
        this.fixProcess = fixProcess;
    }

    public boolean isFixError() {
        return fixError;
    }

    public void setFixError(boolean fixError) {
        this.fixError = fixError;
    }

    public String getFixErrorInfo() {
        return fixErrorInfo;
    }

    public void setFixErrorInfo(String fixErrorInfo) {
        this.fixErrorInfo = fixErrorInfo;
    }

    public boolean isFixEnd() {
        return fixEnd;
    }

    public void setFixEnd(boolean fixEnd) {
        this.fixEnd = fixEnd;
    }
}
