/*
 * Extends VariableVisitor so that the same traversal that gathers variable declarations also
 * records every throw statement in visit order, for ThrowRawExceptionFixer to read afterwards.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ThrowStatement;

public class ThrowRawExceptionVisitor extends VariableVisitor {
    private final List<ThrowStatement> throwStatements = new ArrayList<>();

    public ThrowRawExceptionVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<ThrowStatement> getThrowStatements() {
        return throwStatements;
    }

    @Override
    public boolean visit(ThrowStatement node) {
        throwStatements.add(node);
        // Delegates to the parent so its handling of throw statements and their children is kept.
        return super.visit(node);
    }
}
