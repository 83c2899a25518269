/*
 * Records each infix expression it visits, in traversal order, and leaves the rest to
 * InvocationVisitor, so one accept call gives PreciseComputeFixer the infix expressions, class
 * instance creations and variable beans.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;

public class PreciseComputeVisitor extends InvocationVisitor {
    private final List<InfixExpression> infixExpressions = new ArrayList<>();

    public PreciseComputeVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<InfixExpression> getInfixExpressions() {
        return infixExpressions;
    }

    @Override
    public boolean visit(InfixExpression node) {
        infixExpressions.add(node);
        return super.visit(node);
    }
}
