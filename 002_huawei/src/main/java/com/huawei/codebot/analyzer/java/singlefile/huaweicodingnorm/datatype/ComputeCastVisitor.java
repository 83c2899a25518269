/*
 * Extends the variable-collecting visitor so the same traversal also records every infix
 * expression it reaches, in visit order, for ComputeCastFixer's second round.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;

public class ComputeCastVisitor extends VariableVisitor {
    private final List<InfixExpression> infixExpressions = new ArrayList<>();

    public ComputeCastVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<InfixExpression> getInfixExpressions() {
        // Returns the field itself, so callers share the live collection.
        return infixExpressions;
    }

    @Override
    public boolean visit(InfixExpression node) {
        // Recording comes first; then VariableVisitor's own handling runs, and its result decides
        // whether children are visited.
        infixExpressions.add(node);
        return super.visit(node);
    }
}
