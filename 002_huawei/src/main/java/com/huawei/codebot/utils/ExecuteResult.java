/*
 * Holds the outcome of running a shell command: its exit code plus its output and error lines. The
 * constructor and setters store the given lists as they are. getExecuteErr returns a new empty
 * list when no error list was set, so callers can iterate over it without a null check.
 * getExecuteOut has no such guard and can return null.
 */
package com.huawei.codebot.utils;

import java.util.ArrayList;
import java.util.List;

public class ExecuteResult {

    /**
     * shell执行退出吗
     */
    private int exitCode;

    //   执行结果
    private List<String> executeOut;
    // 错误信息
    private List<String> executeErr;

    public ExecuteResult(int exitCode, List<String> executeOut, List<String> executeErr) {
        this.exitCode = exitCode;
        this.executeOut = executeOut;
        this.executeErr = executeErr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public List<String> getExecuteOut() {
        return executeOut;
    }

    public void setExecuteOut(List<String> executeOut) {
        this.executeOut = executeOut;
    }

    public List<String> getExecuteErr() {
        if (executeErr == null) {
            return new ArrayList<>();
        } else {
            return executeErr;
        }
    }

    public void setExecuteErr(List<String> executeErr) {
        this.executeErr = executeErr;
    }

}
