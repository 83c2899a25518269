package com.huawei.fixbot.common.mergekey;

/**
 * Line range of one function of a checked file, used to name the function in merge keys. Both ends
 * are inclusive.
 */
public class FunctionRange {
    private final int startLine;
    private final int endLine;
    private final String name;

    /**
     * Constructor
     *
     * @param startLine first line of the function
     * @param endLine last line of the function
     * @param name function name
     */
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
