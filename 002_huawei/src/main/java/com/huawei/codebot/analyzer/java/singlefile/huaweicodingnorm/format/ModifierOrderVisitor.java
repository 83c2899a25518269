/*
 * Collects the keyword modifiers that ModifierOrderFixer checks for order, from type, enum,
 * method, field and local-variable declarations. Each visit stores the list in errors, keyed by
 * the line of its first keyword modifier. Each visit also returns the superclass result, so nested
 * declarations are visited as well.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class ModifierOrderVisitor extends ASTVisitor {
    /**
     * Holds every qualifying list, ordered or not. A later declaration whose first modifier is on
     * the same line replaces the earlier entry.
     */
    private Map<Integer, List<Modifier>> errors;

    private CompilationUnit compilationUnit;

    public ModifierOrderVisitor(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
        this.errors = new HashMap<>();
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        saveModifiers(node.modifiers());
        return super.visit(node);
    }

    @Override
    public boolean visit(EnumDeclaration node) {
        saveModifiers(node.modifiers());
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        saveModifiers(node.modifiers());
        return super.visit(node);
    }

    @Override
    public boolean visit(FieldDeclaration node) {
        saveModifiers(node.modifiers());
        return super.visit(node);
    }

    @Override
    public boolean visit(VariableDeclarationStatement node) {
        saveModifiers(node.modifiers());
        return super.visit(node);
    }

    public Map<Integer, List<Modifier>> getErrors() {
        return errors;
    }

    private void saveModifiers(List modifiers) {
        List<Modifier> modifierList = new ArrayList<>();
        int beginLineNumber = -1;
        // A list with one entry cannot be out of order. The size counts annotations too, so
        // '@Override public' passes this test yet yields only one keyword.
        if (modifiers != null && modifiers.size() > 1) {
            for (Object object : modifiers) {
                // Annotations are skipped, so only keyword modifiers are kept.
                if (!(object instanceof Modifier)) {
                    continue;
                }
                Modifier modifier = (Modifier) object;
                modifierList.add(modifier);
                if (beginLineNumber == -1) {
                    beginLineNumber = compilationUnit.getLineNumber(modifier.getStartPosition());
                }
            }
        }
        // No entry is made when no keyword modifier was found, for example on a declaration with
        // only two annotations.
        if (beginLineNumber != -1) {
            this.errors.put(beginLineNumber, modifierList);
        }
    }
}
