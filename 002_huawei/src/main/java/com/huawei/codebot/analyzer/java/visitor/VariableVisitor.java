/*
 * Walks a Java syntax tree and records one VariableBean for each field or local declaration
 * fragment, parameter, assignment target, postfix operand and returned name, tagged with its role,
 * its scope node and its source node. Declaration beans point to themselves as their declaration
 * and take the declared type and initializer; the other beans look up a declaration among beans
 * already collected and copy its type. The lookup is given only the beans gathered so far, so
 * traversal order decides what a use can be matched to. Method declarations are also collected in
 * visit order.
 */
package com.huawei.codebot.analyzer.java.visitor;

import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class VariableVisitor extends ASTVisitor {

    /**
     * Shared with subclasses, which append their own beans to this same list.
     */
    protected final List<VariableBean> variableBeans = new ArrayList<>();

    protected final List<MethodDeclaration> methodDeclarations = new ArrayList<>();

    protected final CompilationUnit compilationUnit;

    public VariableVisitor(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    public List<VariableBean> getVariableBeans() {
        return variableBeans;
    }

    public List<MethodDeclaration> getMethodDeclarations() {
        return methodDeclarations;
    }

    @Override
    public boolean visit(FieldDeclaration node) {
        for (Object obj : node.fragments()) {
            if (obj instanceof VariableDeclarationFragment) {
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) obj;
                // Each fragment of int a = 1, b; becomes its own bean, with the enclosing type
                // declaration as scope.
                VariableBean bean = new VariableBean(this.compilationUnit, fragment.getName(), VariableBean.Position.FIELD, node.getParent(), node);
                // For b in that example the initializer is null, so the bean's value is null.
                bean.type(node.getType().toString()).value(fragment.getInitializer()).declaration(bean);
                this.variableBeans.add(bean);
            }
        }
        return super.visit(node);
    }

    /**
     * fragment也分左右两端，其中左边SimpleName或左边包裹成Expression(包括变量、类属性)都是声明，
     * 右边SimpleName或右边包裹成Expression(包括变量、类属性，包括方法调用)都是值
     * @param node 遍历的变量申明
     * @return 继续遍历
     */
    @Override
    public boolean visit(VariableDeclarationStatement node) {
        for (Object obj : node.fragments()) {
            if (obj instanceof VariableDeclarationFragment) {
                VariableDeclarationFragment frag = (VariableDeclarationFragment) obj;
                VariableBean bean = new VariableBean(this.compilationUnit, frag.getName(), VariableBean.Position.VAR, node.getParent(), node);
                bean.type(node.getType().toString()).value(frag.getInitializer()).declaration(bean);
                this.variableBeans.add(bean);
            }
        }
        return super.visit(node);
    }

    @Override
    public boolean visit(final VariableDeclarationExpression node) {
        for (Object obj : node.fragments()) {
            if (obj instanceof VariableDeclarationFragment) {
                VariableDeclarationFragment frag = (VariableDeclarationFragment) obj;
                // Covers declarations inside expressions, such as a basic for loop's initializer,
                // where the scope is the for statement itself.
                VariableBean bean = new VariableBean(this.compilationUnit, frag.getName(), VariableBean.Position.VAR, node.getParent(), node);
                bean.type(node.getType().toString()).value(frag.getInitializer()).declaration(bean);
                this.variableBeans.add(bean);
            }
        }
        return super.visit(node);
    }

    @Override
    public boolean visit(SingleVariableDeclaration node) {
        // Method, catch and enhanced-for parameters come through here; having no initializer, they
        // get only a type and self-declaration.
        VariableBean bean = new VariableBean(this.compilationUnit, node.getName(), VariableBean.Position.PARAM, node.getParent(), node);
        bean.type(node.getType().toString()).declaration(bean);
        this.variableBeans.add(bean);
        return super.visit(node);
    }

    @Override
    public boolean visit(Assignment node) {
        Expression leftHandSide = node.getLeftHandSide();
        // Only x = ... and this.x = ... targets yield a bean; array elements and qualified names
        // such as a.b are skipped.
        this.getSimpleNameFromExpression(leftHandSide).ifPresent(simpleName -> {
            VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.ASSIGN, this.getScope(node), node);
            // For a compound form such as x += 1 the value is still just the right side, 1.
            bean.value(node.getRightHandSide());
            // 获取声明
            JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                    .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
            this.variableBeans.add(bean);
        });
        return super.visit(node);
    }

    @Override
    public boolean visit(PostfixExpression node) {
        Expression expression = node.getOperand();
        this.getSimpleNameFromExpression(expression).ifPresent(simpleName -> {
            VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.POSTFIX, this.getScope(node), node);
            // The operand is stored as its own value, so i++ records i rather than the incremented
            // result; prefix forms such as ++i are not visited here.
            bean.value(expression);
            JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                    .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
            this.variableBeans.add(bean);
        });
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        this.methodDeclarations.add(node);
        return super.visit(node);
    }

    @Override
    public boolean visit(ReturnStatement node) {
        Expression expression = node.getExpression();
        // A bare return has a null expression and yields no bean; returning a call or qualified
        // name yields none either.
        this.getSimpleNameFromExpression(expression).ifPresent(simpleName -> {
            VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.RETURN, this.getScope(node), node);
            bean.value(expression);
            JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                    .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
            this.variableBeans.add(bean);
        });
        return super.visit(node);
    }

    /**
     * For this.count the result is the name count; null and every other expression kind give an
     * empty Optional.
     */
    public Optional<SimpleName> getSimpleNameFromExpression(final Expression expression) {
        if (expression instanceof SimpleName) {
            return Optional.of((SimpleName) expression);
        }
        if (expression instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) expression;
            return Optional.of(fieldAccess.getName());
        }
        return Optional.empty();
    }

    /**
     * Finds the node whose region a use belongs to by climbing from its parent. For x = 1; in a
     * block, the ExpressionStatement's parent, the block, is returned; in if (i++ > 0) the
     * InfixExpression is the if's condition, so the if statement is returned.
     */
    public ASTNode getScope(final ASTNode node) {
        ASTNode parent = node.getParent();
        while (true) {
            // An expression ends the climb only when it is exactly the condition of an if or
            // while; a node whose direct parent is that statement goes through the statement
            // branch instead.
            if (parent instanceof Expression) {
                final Expression expression = (Expression) parent;
                final ASTNode expParent = expression.getParent();
                if (expParent instanceof IfStatement) {
                    if (expression.equals(((IfStatement) expParent).getExpression())) {
                        return expParent;
                    }
                } else if (expParent instanceof WhileStatement) {
                    if (expression.equals(((WhileStatement) expParent).getExpression())) {
                        return expParent;
                    }
                }
            } else if (parent instanceof Statement || parent instanceof FieldDeclaration
                    || parent instanceof EnumConstantDeclaration) {
                final ASTNode parentParent = parent.getParent();
                // if 单独处理
                if (!(parentParent instanceof IfStatement)) {
                    return parentParent;
                }
            }
            // Any other ancestor kind is passed over by climbing one more level.
            parent = parent.getParent();
        }
    }
}
