/*
 * Holds the progress sent to an IDE: a whole-number percentage, which its getter returns as a
 * double, and a flag telling whether fixing has finished.
 */
package com.huawei.codebot.dispatcher.helper;

/**
 * 通知ide进度类
 *
 *
 */
public class IDEProcess {
    // 进度百分比
    private int process;
    // 是否修复结束
    private boolean fixEnd;

    public double getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public boolean isFixEnd() {
        return fixEnd;
    }

    public void setFixEnd(boolean fixEnd) {
        this.fixEnd = fixEnd;
    }

    public IDEProcess(int process, boolean fixEnd) {
        this.process = process;
        this.fixEnd = fixEnd;
    }

    /**
     * Leaves progress at 0 and fixEnd false.
     */
    public IDEProcess() {};

    @Override
    public String toString() {
        return "IDEProcess{" +
                "process=" + process +
                ", fixEnd=" + fixEnd +
                '}';
    }
}
