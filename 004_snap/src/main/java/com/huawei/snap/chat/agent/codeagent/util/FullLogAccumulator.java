/*
 * Collects a command's output lines, with stdout and stderr kept apart. Every method locks on the
 * instance, so separate reader threads can append lines. The getters return snapshot copies that
 * later appends or clear do not change.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令执行过程中的完整输出，按行收集
 */
public class FullLogAccumulator {
    private final List<String> stdoutLines = new ArrayList<>();

    private final List<String> stderrLines = new ArrayList<>();

    public synchronized void appendStdout(String line) {
        stdoutLines.add(line);
    }

    public synchronized void appendStderr(String line) {
        stderrLines.add(line);
    }

    /**
     * 标准输出行（副本）
     *
     * @return 行
     */
    public synchronized List<String> getStdoutLines() {
        return new ArrayList<>(stdoutLines);
    }

    /**
     * 错误输出行（副本）
     *
     * @return 行
     */
    public synchronized List<String> getStderrLines() {
        return new ArrayList<>(stderrLines);
    }

    public synchronized void clear() {
        stdoutLines.clear();
        stderrLines.clear();
    }
}
