/*
 * Tracks which local variables are visible at each point while walking a C++ AST, using a stack of
 * name-to-declarator maps with one map per open compound statement. Entering a block pushes a copy
 * of the enclosing map, so names declared inside can shadow outer ones without changing them, and
 * leaving the block pops that copy. Each simple declaration statement records its declarators by
 * name along with their raw type text. It also maps each declarator back to its declaration and
 * each declaration to its declarator count.
 */
package com.huawei.codebot.analyzer.cxx.commonvisitor;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarationStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;

/**
 * The Local Variable Visitor.
 */
public class LocalVarsInFunctionVisitor extends ASTVisitor {
    /**
     * The head of the list is the innermost scope. A compound statement must be entered before any
     * declaration statement, because getFirst on an empty LinkedList throws
     * NoSuchElementException.
     */
    public LinkedList<HashMap<String, Pair<IASTDeclarator, String>>> variableMaps = new LinkedList<>();

    public HashMap<IASTDeclarator, CPPASTSimpleDeclaration> declaratorMap = new HashMap<>();

    /**
     * For example, "int a, b;" is stored with the value 2.
     */
    public HashMap<CPPASTSimpleDeclaration, Integer> declaratorNumberMap = new HashMap<>();

    public LocalVarsInFunctionVisitor() {
        shouldVisitStatements = true;
    }

    @Override
    public int visit(IASTStatement statement) {
        if (statement instanceof CPPASTDeclarationStatement) {
            CPPASTDeclarationStatement item = (CPPASTDeclarationStatement) statement;
            if (item.getDeclaration() instanceof CPPASTSimpleDeclaration) {
                CPPASTSimpleDeclaration simpleDeclaration = (CPPASTSimpleDeclaration) item.getDeclaration();
                // Stays empty when the declaration has no decl specifier.
                String type = "";
                if (simpleDeclaration.getDeclSpecifier() != null) {
                    type = simpleDeclaration.getDeclSpecifier().getRawSignature();
                }
                IASTDeclarator[] astDecs = simpleDeclaration.getDeclarators();
                for (IASTDeclarator declarator : astDecs) {
                    String varName = declarator.getName().toString();
                    variableMaps.getFirst().put(varName, new ImmutablePair<>(declarator, type));
                    declaratorMap.put(declarator, simpleDeclaration);
                }
                declaratorNumberMap.put(simpleDeclaration, astDecs.length);
            }
        } else if (statement instanceof IASTCompoundStatement) {
            HashMap<String, Pair<IASTDeclarator, String>> map;
            if (variableMaps.size() > 0) {
                // Copying lets the block see its outer names, and popping it at leave drops
                // anything declared inside.
                map = new HashMap<>(variableMaps.getFirst());
            } else {
                map = new HashMap<>();
            }
            variableMaps.addFirst(map);
        }
        return super.visit(statement);
    }

    @Override
    public int leave(IASTStatement statement) {
        if (statement instanceof IASTCompoundStatement) {
            variableMaps.removeFirst();
        }
        return super.leave(statement);
    }
}
