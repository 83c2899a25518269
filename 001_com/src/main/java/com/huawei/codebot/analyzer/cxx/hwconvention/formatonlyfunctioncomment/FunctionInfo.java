/*
 * Holds one function's line range and its parameter texts. Ordering, equality and hashing all use
 * only the start and end lines. Two functions with the same range therefore count as one in a
 * sorted or hash set, and paramNames never affects identity.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.formatonlyfunctioncomment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A function definition or declarator found by FormatOnlyFunctionCommentFixer: its line range and
 * its parameter texts. Instances are kept in a TreeSet, ordered by start line, then end line.
 */
public class FunctionInfo implements Comparable<FunctionInfo> {
    /**
     * Sorts by start line, then end line; for example (3,9) comes before (3,12), which comes
     * before (5,6).
     */
    private static final Comparator<FunctionInfo> ORDER = Comparator.comparingInt(FunctionInfo::getStartLine)
            .thenComparingInt(FunctionInfo::getEndLine);

    /**
     * 函数开始行号
     */
    private int startLine;

    /**
     * 函数结束行号
     */
    private int endLine;

    private List<String> paramNames = new ArrayList<>();

    public int getStartLine() {
        return startLine;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public List<String> getParamNames() {
        return paramNames;
    }

    public void setParamNames(List<String> paramNames) {
        this.paramNames = paramNames;
    }

    @Override
    public int compareTo(FunctionInfo other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FunctionInfo)) {
            return false;
        }
        // Equal exactly when compareTo returns 0, which agrees with hashCode because it hashes the
        // same two fields.
        return compareTo((FunctionInfo) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startLine, endLine);
    }
}
