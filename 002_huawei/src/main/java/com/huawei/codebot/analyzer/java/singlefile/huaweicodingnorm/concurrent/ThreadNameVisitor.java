/*
 * Extends the invocation-collecting visitor to also record each TypeDeclaration it enters, in
 * traversal order, so one accept pass yields the type list alongside the inherited data.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ThreadNameVisitor extends InvocationVisitor {
    private final List<TypeDeclaration> typeDeclarations = new ArrayList<>();

    public ThreadNameVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<TypeDeclaration> getTypeDeclarations() {
        return typeDeclarations;
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        typeDeclarations.add(node);
        // Delegating to super keeps the base visitor's handling and its descent into the type.
        return super.visit(node);
    }
}
