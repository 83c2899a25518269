/*
 * Reports two string-comparison patterns without rewriting any code: == or != where either side is
 * judged a String, and equals called on a non-constant receiver with a constant argument.
 * detectDefectsForFileModel runs an InvocationVisitor first, whose variable beans let
 * JavaCodeUtils.isString resolve operand types. A second walk then sends infix expressions to
 * checkStringComparison and method calls to checkEqualsInvoked. Both checks record defects through
 * the inherited createDefectInstance and saveDefectInstance.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.expression;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class StringComparisonFixer extends ExpressionComparisonFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Runs before both traversals, because checkEqualsInvoked later consults the inherited
        // constantFields.
        super.initConstantField(compilationUnit);

        final InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        // This pass finishes before the second walk begins, since checkStringComparison is given
        // the variable beans it collects.
        compilationUnit.accept(visitor);
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                checkStringComparison(javaClass, node, visitor.getVariableBeans());
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                checkEqualsInvoked(javaClass, node);
                return super.visit(node);
            }
        });
        return super.getCurrentFileDefectInstances();
    }

    /**
     * Does nothing, so defects from this fixer are reported but never rewritten.
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance) {
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.STRING_COMPARISON;
            fixerInfo.description = DefectFixerType4Java.STRING_COMPARISON.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    protected void checkEqualsInvoked(JavaClass javaClass, MethodInvocation methodInvocationNode) {
        if (!isEqualsInvoked(methodInvocationNode)) {
            return;
        }

        Expression base = methodInvocationNode.getExpression();
        // A constant receiver, as in "a".equals(s), already has the wanted order. An implicit
        // receiver has a null expression and falls through to the argument check.
        if (isBaseConstant(base)) {
            return;
        }

        // isEqualsInvoked has ensured there is exactly one argument, so get(0) is in range. A call
        // such as s.equals("a") is reported here.
        ASTNode argument = (ASTNode) methodInvocationNode.arguments().get(0);
        if (super.isConstant(argument, constantFields)) {
            DefectInstance instance = super.createDefectInstance(javaClass, methodInvocationNode);
            instance.setMessage("Put the constant before the variable in equals method");
            saveDefectInstance(instance);
        }
    }

    protected void checkStringComparison(JavaClass javaClass, InfixExpression node, List<VariableBean> beanList) {
        if (!isComparisonOperation(node)) {
            return;
        }

        final Expression left = node.getLeftOperand();
        final Expression right = node.getRightOperand();
        final InfixExpression.Operator operator = node.getOperator();
        // A null literal on either side, as in s == null or null == s, is allowed.
        if ((operator.toString().equals("==") || operator.toString().equals("!="))
                && (right.toString().equals("null") || left.toString().equals("null"))) {
            return;
        }

        // Only one side needs to be recognized as a String, so both s == t and s != "a" are
        // reported when isString, given the collected beans, types s as a String.
        if (JavaCodeUtils.isString(left, beanList) || JavaCodeUtils.isString(right, beanList)) {
            DefectInstance instance = super.createDefectInstance(javaClass, node);
            instance.setMessage(
                    "Use equals method to compare string instead of " + node.getOperator().toString());
            saveDefectInstance(instance);
        }
    }

    private boolean isEqualsInvoked(MethodInvocation node) {
        // Matches any method named equals that takes one argument, whatever the receiver type.
        return "equals".equals(node.getName().toString()) && node.arguments().size() == 1;
    }

    private boolean isBaseConstant(Expression base) {
        return base != null && super.isConstant(base, constantFields);
    }

    private boolean isComparisonOperation(InfixExpression node) {
        // Only == and != are comparisons here. Relational operators such as < never reach the
        // String test.
        InfixExpression.Operator operator = node.getOperator();
        return operator.equals(InfixExpression.Operator.EQUALS) || operator.equals(
                InfixExpression.Operator.NOT_EQUALS);
    }
}
