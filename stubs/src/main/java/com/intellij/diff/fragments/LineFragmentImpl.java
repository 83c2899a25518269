// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.LineFragmentImpl: a changed block of lines with its offsets.
package com.intellij.diff.fragments;

import java.util.Objects;

public class LineFragmentImpl implements LineFragment {
    private final int startLine1;
    private final int endLine1;
    private final int startLine2;
    private final int endLine2;
    private final int startOffset1;
    private final int endOffset1;
    private final int startOffset2;
    private final int endOffset2;

    public LineFragmentImpl(int startLine1, int endLine1, int startLine2, int endLine2, int startOffset1,
        int endOffset1, int startOffset2, int endOffset2) {
        this.startLine1 = startLine1;
        this.endLine1 = endLine1;
        this.startLine2 = startLine2;
        this.endLine2 = endLine2;
        this.startOffset1 = startOffset1;
        this.endOffset1 = endOffset1;
        this.startOffset2 = startOffset2;
        this.endOffset2 = endOffset2;
    }

    @Override
    public int getStartLine1() {
        return startLine1;
    }

    @Override
    public int getEndLine1() {
        return endLine1;
    }

    @Override
    public int getStartLine2() {
        return startLine2;
    }

    @Override
    public int getEndLine2() {
        return endLine2;
    }

    @Override
    public int getStartOffset1() {
        return startOffset1;
    }

    @Override
    public int getEndOffset1() {
        return endOffset1;
    }

    @Override
    public int getStartOffset2() {
        return startOffset2;
    }

    @Override
    public int getEndOffset2() {
        return endOffset2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LineFragmentImpl)) {
            return false;
        }
        LineFragmentImpl other = (LineFragmentImpl) o;
        return startLine1 == other.startLine1 && endLine1 == other.endLine1 && startLine2 == other.startLine2
            && endLine2 == other.endLine2 && startOffset1 == other.startOffset1 && endOffset1 == other.endOffset1
            && startOffset2 == other.startOffset2 && endOffset2 == other.endOffset2;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startLine1, endLine1, startLine2, endLine2, startOffset1, endOffset1, startOffset2,
            endOffset2);
    }

    @Override
    public String toString() {
        return "LineFragment[" + startLine1 + ", " + endLine1 + ") -> [" + startLine2 + ", " + endLine2 + ")";
    }
}
