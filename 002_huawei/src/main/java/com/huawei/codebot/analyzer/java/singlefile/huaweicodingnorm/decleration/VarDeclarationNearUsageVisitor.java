/*
 * Extends the shared variable visitor so that the same traversal also records every local variable
 * declaration statement and the fully qualified name of every import, in visit order. Each visit
 * passes the node on to the superclass visit, whose result decides whether children are walked.
 * The getters return the collecting lists themselves, to be read once the traversal is done.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class VarDeclarationNearUsageVisitor extends VariableVisitor {

    /**
     * 收集变量声明语句
     */
    private final List<VariableDeclarationStatement> variableDeclarationStatements = new ArrayList<>();
    private final List<String> importNames = new ArrayList<>();

    public VarDeclarationNearUsageVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<VariableDeclarationStatement> getVariableDeclarationStatements() {
        return variableDeclarationStatements;
    }

    public List<String> getImportNames() {
        return importNames;
    }

    @Override
    public boolean visit(VariableDeclarationStatement node) {
        variableDeclarationStatements.add(node);
        return super.visit(node);
    }

    @Override
    public boolean visit(ImportDeclaration node){
        importNames.add(node.getName().getFullyQualifiedName());
        return super.visit(node);
    }

}
