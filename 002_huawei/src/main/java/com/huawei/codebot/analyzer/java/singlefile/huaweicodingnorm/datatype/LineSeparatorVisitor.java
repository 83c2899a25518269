/*
 * Extends InvocationVisitor to also collect every string literal in the unit, in visit order, for
 * LineSeparatorFixer to filter. The overridden visit passes on to the base class, so the base
 * class's own traversal behaviour is kept.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.StringLiteral;

public class LineSeparatorVisitor extends InvocationVisitor {
    private final List<StringLiteral> stringLiterals = new ArrayList<>();

    public LineSeparatorVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<StringLiteral> getStringLiterals() {
        return stringLiterals;
    }

    @Override
    public boolean visit(StringLiteral node) {
        stringLiterals.add(node);
        return super.visit(node);
    }
}
