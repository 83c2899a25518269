/*
 * Holds the span of an AST node as line bounds (x) and column bounds (y). The start column is
 * 1-based, and the end column is taken at the offset just past the node, which makes it the
 * 1-based column of the last character. isRangeOf tests whether a line and column point falls
 * inside the span. Equality and hashing use all four bounds, so equal spans work as set or map
 * keys.
 */
package com.huawei.codebot.analyzer.java.bean;

import java.util.Objects;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class Range {
    private final int xFrom;
    private final int xTo;
    private final int yFrom;
    private final int yTo;

    public Range(CompilationUnit compilationUnit, ASTNode node) {
        this.xFrom = compilationUnit.getLineNumber(node.getStartPosition());
        this.xTo = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        this.yFrom = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
        this.yTo = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
    }

    public int getxFrom() {
        return xFrom;
    }

    public int getxTo() {
        return xTo;
    }

    public int getyFrom() {
        return yFrom;
    }

    public int getyTo() {
        return yTo;
    }


    public boolean isRangeOf(int xx, int yy) {
        if (xx < xFrom || xx > xTo) {
            return false;
        }

        if (xx > xFrom && xx < xTo) {
            return true;
        }

        if (xFrom == xTo) {
            return yy >= yFrom && yy <= yTo;
        }

        if (xx == xFrom) {
            return yy >= yFrom;
        }

        if (xx == xTo) {
            return yy <= yTo;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Range range = (Range) o;
        return xFrom == range.xFrom && xTo == range.xTo && yFrom == range.yFrom && yTo == range.yTo;
    }


    @Override
    public int hashCode() {
        return Objects.hash(xFrom, xTo, yFrom, yTo);
    }
}
