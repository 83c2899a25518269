/*
 * Records one occurrence of a variable name in the AST: its identifier node, 1-based line and
 * column, its role, the node bounding its visibility (scope) and the node it came from. The type,
 * assigned value and link to the declaring bean are filled in afterwards through setters that
 * return this, so they can be chained. Query methods then classify the occurrence: whether it
 * declares or assigns, whether it declares a given name, array and type-variable tests, and a sort
 * rank.
 */
package com.huawei.codebot.analyzer.java.bean;

import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class VariableBean {
    public enum Position {
        /**
         * FIELD, PARAM and VAR are the declaring roles; the other constants mark places where a
         * name is used.
         */
        FIELD, PARAM, VAR, ASSIGN, RETURN, POSTFIX, CALLER, ARG, 
    }

    private static final List<Position> DECLARATION_POSITIONS = Arrays.asList(Position.FIELD, Position.VAR, Position.PARAM);

    private final SimpleName simpleName;
    private final int lineNum;
    private final int columnNum;
    private final ASTNode source;
    private final ASTNode scope;
    private final Position position;
    /**
     * Empty until type() is called; rawType is always derived from it there.
     */
    private String type = "";
    private String rawType = "";
    private ASTNode value = null;
    private VariableBean declaration = null;

    public VariableBean(CompilationUnit compilationUnit, SimpleName simpleName, Position position,
                        ASTNode scope, ASTNode source) {
        this.simpleName = simpleName;
        this.lineNum = compilationUnit.getLineNumber(simpleName.getStartPosition());
        this.columnNum = compilationUnit.getColumnNumber(simpleName.getStartPosition()) + 1;
        this.position = position;
        this.scope = scope;
        this.source = source;
    }

    public VariableBean type(String type) {
        this.type = type;
        this.rawType = JavaCodeUtils.getRawType(type);
        return this;
    }

    public VariableBean value(ASTNode value) {
        this.value = value;
        return this;
    }

    public VariableBean declaration(VariableBean declaration) {
        this.declaration = declaration;
        return this;
    }

    public SimpleName getSimpleName() {
        return simpleName;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public String getType() {
        return type;
    }

    public String getRawType() {
        return rawType;
    }

    public ASTNode getScope() {
        return scope;
    }

    public ASTNode getSource() {
        return source;
    }

    public Position getPosition() {
        return position;
    }

    public ASTNode getValue() {
        return value;
    }

    public VariableBean getDeclaration() {
        return declaration;
    }

    /**
     * Reads the linked declaration, so declaration() must have been set first. Either a type
     * ending in "[]" counts, or extra dimensions on the declared name, as in int a[] whose type is
     * just int.
     */
    public boolean isArray() {
        VariableBean bean = this.getDeclaration();
        if (bean.getType().endsWith("[]")) {
            return true;
        }
        if (bean.getSimpleName().getParent() instanceof VariableDeclarationFragment) {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) bean.getSimpleName().getParent();
            return !fragment.extraDimensions().isEmpty();
        }

        return false;
    }

    public boolean isGeneric() {
        // Matches one uppercase letter, optionally followed by one digit: "T" and "K2" match, "Tx"
        // and "T10" do not.
        return this.rawType.matches("[A-Z][0-9]?");
    }

    public boolean isDeclaration() {
        return DECLARATION_POSITIONS.contains(this.position);
    }

    public boolean isAssignValue() {
        // True for a plain assignment, or for a declaration that was given an initializer through
        // value().
        return this.position == Position.ASSIGN || (this.isDeclaration() && this.value != null);
    }

    public boolean isDeclarationOf(SimpleName simpleName) {
        // 还要考虑变量的作用域

        if (!DECLARATION_POSITIONS.contains(this.position)) {
            return false;
        }

        if (!simpleName.getIdentifier().equals(this.simpleName.getIdentifier())) {
            return false;
        }

        ASTNode parent = simpleName.getParent();
        // A name reached through a field access such as this.count can only match a FIELD
        // declaration.
        if (parent instanceof FieldAccess && !this.position.equals(Position.FIELD)) {
            return false;
        }

        // The walk starts at the name's parent and climbs to the root, so any use nested anywhere
        // under the scope node matches.
        for (; parent != null; parent = parent.getParent()) {
            if (parent.equals(this.scope)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locals and parameters rank 1, fields 2 and everything else 3, so an ascending sort puts them
     * in that order.
     */
    public int order() {
        switch (this.position) {
            case VAR:
            case PARAM:
                return 1;
            case FIELD:
                return 2;
            default:
                return 3;
        }
    }
}
