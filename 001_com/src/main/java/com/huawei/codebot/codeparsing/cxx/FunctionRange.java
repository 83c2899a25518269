package com.huawei.codebot.codeparsing.cxx;

/**
 * Name and line range of one function definition or declaration of a translation unit. Both ends
 * are inclusive.
 */
public class FunctionRange {
    private final int startLine;

    private final int endLine;

    private final String name;

    public FunctionRange(int startLine, int endLine, String name) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.name = name;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public String getName() {
        return name;
    }
}
