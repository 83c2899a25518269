/*
 * Collects each InfixExpression and ReturnStatement node into its own list, in the order the
 * traversal reaches them, and still hands every node to the VariableVisitor base so the base's own
 * handling runs. Callers read the lists after the traversal has run.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;

/**
 * Records every infix expression and return statement, while the VariableVisitor base collects the
 * variable beans and method declarations the Optional fixer checks.
 */
public class OptionalVisitor extends VariableVisitor {
    private final List<InfixExpression> infixExpressions = new ArrayList<>();

    private final List<ReturnStatement> returnStatements = new ArrayList<>();

    public OptionalVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    /**
     * Returns the live list, not a copy, so nodes added by a later traversal show up in a list
     * fetched earlier.
     */
    public List<InfixExpression> getInfixExpressions() {
        return infixExpressions;
    }

    public List<ReturnStatement> getReturnStatements() {
        return returnStatements;
    }

    @Override
    public boolean visit(InfixExpression node) {
        infixExpressions.add(node);
        // The base's answer decides whether children are visited; when it is true, infix
        // expressions nested inside this one are recorded as well.
        return super.visit(node);
    }

    @Override
    public boolean visit(ReturnStatement node) {
        returnStatements.add(node);
        return super.visit(node);
    }
}
