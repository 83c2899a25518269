/*
 * Records every for statement it visits, in traversal order, while the inherited VariableVisitor
 * handling still runs, so one accept call gives LoopFloatFixer both the loops and the variable
 * beans.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ForStatement;

public class LoopFloatVisitor extends VariableVisitor {
    private final List<ForStatement> forStatements = new ArrayList<>();

    public LoopFloatVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<ForStatement> getForStatements() {
        return forStatements;
    }

    @Override
    public boolean visit(ForStatement node) {
        forStatements.add(node);
        return super.visit(node);
    }
}
