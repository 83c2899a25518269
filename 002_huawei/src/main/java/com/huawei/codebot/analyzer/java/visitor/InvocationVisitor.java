/*
 * Extends the variable collection so that call sites also yield variable records: the receiver of
 * a method call becomes a CALLER bean, and each bare-name argument of a method, super, constructor
 * or instance-creation call becomes an ARG bean. Each such bean takes its value and declaration
 * from beans already in the shared list, so a name is resolved only against what the traversal has
 * passed before the call. Method calls and instance creations are also kept in visit order for
 * reading after accept.
 */
package com.huawei.codebot.analyzer.java.visitor;

import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

public class InvocationVisitor extends VariableVisitor {

    /**
     * Filled in pre-order visit order and empty until the visitor has been accepted by a tree.
     */
    private final List<MethodInvocation> methodInvocations = new ArrayList<>();

    private final List<ClassInstanceCreation> classInstanceCreations = new ArrayList<>();

    public InvocationVisitor(CompilationUnit compilationUnit) {
        super(compilationUnit);
    }

    public List<MethodInvocation> getMethodInvocations() {
        return methodInvocations;
    }

    public List<ClassInstanceCreation> getClassInstanceCreations() {
        return classInstanceCreations;
    }

    @Override
    public boolean visit(MethodInvocation node) {
        // Only a receiver that is a bare name, as in list.add(x), or a field access, as in
        // this.list.add(x), yields a bean; an unqualified call has a null receiver and other kinds
        // such as a.b.add(x) or chained calls are skipped, but arguments are still recorded below.
        Expression expression = node.getExpression();
        if (expression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) expression;
            VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.CALLER, this.getScope(node), node);
            JavaCodeUtils.getVarValue(this.variableBeans, simpleName, this.compilationUnit).ifPresent(bean::value);
            JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                    .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
            this.variableBeans.add(bean);
        } else if (expression instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) expression;
            // For this.list.add(x) only the trailing name list becomes the bean's name.
            SimpleName simpleName = fieldAccess.getName();
            VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.CALLER, this.getScope(node), node);
            JavaCodeUtils.getVarValue(this.variableBeans, simpleName, this.compilationUnit).ifPresent(bean::value);
            JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                    .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
            this.variableBeans.add(bean);
        }
        // Arguments are handled after the receiver, so for a.f(a) the CALLER bean comes before the
        // ARG bean in the list.
        this.argumentBean(node.arguments(), node);
        this.methodInvocations.add(node);
        // VariableVisitor keeps ASTVisitor's default of true here, so the receiver and arguments
        // are visited next and nested calls are recorded in turn.
        return super.visit(node);
    }

    @Override
    public boolean visit(SuperMethodInvocation node) {
        this.argumentBean(node.arguments(), node);
        return super.visit(node);
    }

    @Override
    public boolean visit(ConstructorInvocation node) {
        this.argumentBean(node.arguments(), node);
        return super.visit(node);
    }

    @Override
    public boolean visit(SuperConstructorInvocation node) {
        this.argumentBean(node.arguments(), node);
        return super.visit(node);
    }

    @Override
    public boolean visit(ClassInstanceCreation node) {
        this.argumentBean(node.arguments(), node);
        this.classInstanceCreations.add(node);
        return super.visit(node);
    }

    /**
     * Literals, field accesses and nested calls are not recorded as arguments, and the scope is
     * computed from the call node rather than from the argument.
     */
    private void argumentBean(List<ASTNode> arguments, ASTNode node) {
        arguments.forEach(arg -> {
            if (arg instanceof SimpleName) {
                SimpleName simpleName = (SimpleName) arg;
                VariableBean bean = new VariableBean(this.compilationUnit, simpleName, VariableBean.Position.ARG, this.getScope(node), node);
                JavaCodeUtils.getVarValue(this.variableBeans, simpleName, this.compilationUnit).ifPresent(bean::value);
                JavaCodeUtils.getDeclarationBean(this.variableBeans, bean.getSimpleName())
                        .ifPresent(dcl -> bean.declaration(dcl).type(dcl.getType()));
                this.variableBeans.add(bean);
            }
        });
    }
}
