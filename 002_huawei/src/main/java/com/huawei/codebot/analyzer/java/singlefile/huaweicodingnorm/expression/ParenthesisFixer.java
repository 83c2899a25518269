/*
 * Flags a binary expression when one of its operands is itself an unparenthesized binary
 * expression whose operator belongs to a different priority group, and can rewrite the source to
 * add the parentheses. detectDefectsForFileModel sends every InfixExpression to checkParenthesis,
 * which uses isComplicated and isSamePriority to choose the offending operands. Those operands and
 * the JavaClass are stored in the defect's context, and generateFixCode reads them back to rewrite
 * the affected lines.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.expression;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

public class ParenthesisFixer extends JavaGenericDefectFixer {
    /**
     * Expressions using one of these operators are not checked themselves: the six comparisons,
     * the bitwise & and |, and the conditional && and ||. Their operands are still visited as
     * separate nodes.
     */
    private static final List<InfixExpression.Operator> BOOL_OPERATORS = Arrays
            .asList(InfixExpression.Operator.EQUALS, InfixExpression.Operator.NOT_EQUALS, InfixExpression.Operator.LESS,
                    InfixExpression.Operator.LESS_EQUALS, InfixExpression.Operator.GREATER,
                    InfixExpression.Operator.GREATER_EQUALS, InfixExpression.Operator.AND,
                    InfixExpression.Operator.CONDITIONAL_AND, InfixExpression.Operator.OR,
                    InfixExpression.Operator.CONDITIONAL_OR);
    /**
     * Groups of operators that count as one priority, filled once by the static block. For
     * example, a + b * c passes because + and * share a group, while a << b + c is flagged.
     */
    private static final List<List<InfixExpression.Operator>> OPERATOR_GROUP = new ArrayList<>();

    static {
        OPERATOR_GROUP.add(Arrays
                .asList(InfixExpression.Operator.PLUS, InfixExpression.Operator.MINUS, InfixExpression.Operator.TIMES,
                        InfixExpression.Operator.DIVIDE, InfixExpression.Operator.REMAINDER));
        OPERATOR_GROUP.add(Arrays
                .asList(InfixExpression.Operator.LEFT_SHIFT, InfixExpression.Operator.RIGHT_SHIFT_SIGNED,
                        InfixExpression.Operator.RIGHT_SHIFT_UNSIGNED));
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Returning super.visit(node) keeps the traversal going, so each nested infix expression
        // is also checked as its own node.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                checkParenthesis(javaClass, node);
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void checkParenthesis(JavaClass javaClass, InfixExpression infix) {
        if (BOOL_OPERATORS.contains(infix.getOperator())) {
            // skip boolean
            return;
        }
        Expression left = infix.getLeftOperand();
        Expression right = infix.getRightOperand();

        // Only the left and right operands are tested. An operand that is already parenthesized is
        // a ParenthesizedExpression, so it never counts as complicated. Left stays ahead of right,
        // and generateFixCode relies on that order.
        List<Expression> exps = Stream.of(left, right)
                .filter(expression -> isComplicated(infix.getOperator(), expression))
                .collect(Collectors.toList());

        if (!exps.isEmpty()) {
            // The defect is placed at the left operand even when only the right one is flagged.
            // JDT columns start at zero, hence the +1.
            int bugLineNum = javaClass.getCompilationUnit().getLineNumber(left.getStartPosition());
            int bugColumnNum = javaClass.getCompilationUnit().getColumnNumber(left.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Should box expression " + exps + " with parenthesis '()'");
            instance.getContext().add("javaClass", javaClass);
            // The cast stores the whole list as one context entry, which generateFixCode reads
            // back with get(0).
            instance.getContext().add("exps", (Object) exps);
            saveDefectInstance(instance);
        }
    }

    /**
     * True only when the operand is an InfixExpression whose operator is outside operator1's
     * priority.
     */
    private boolean isComplicated(InfixExpression.Operator operator1,
                                  Expression expression) {
        // 1. +-*/%    and  +-*/%
        // 2. << >> >>> and << >> >>>
        if (expression instanceof InfixExpression) {
            InfixExpression infixExpression = (InfixExpression) expression;
            InfixExpression.Operator operator2 = infixExpression.getOperator();
            return !isSamePriority(operator1, operator2);
        }
        return false;
    }

    private boolean isSamePriority(InfixExpression.Operator operator1,
                                   InfixExpression.Operator operator2) {
        if (operator1.equals(operator2)) {
            return true;
        }
        // Two different operators match only when one OPERATOR_GROUP list holds both. An operator
        // such as ^ is in no group, so it matches only itself.
        return OPERATOR_GROUP.stream()
                .anyMatch(group -> group.contains(operator1) && group.contains(operator2));
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        List<Expression> exps = (List<Expression>) defectInstance.getContext().get("exps").get(0);
        // With one flagged operand, only that operand's raw text is wrapped, so a << b + c becomes
        // a << (b + c).
        if (exps.size() == 1) {
            Expression exp = exps.get(0);
            String content = JavaCodeUtils.linesContent(javaClass, exp);
            String rawExp = JavaCodeUtils.getRawSignature(javaClass, exp);
            String fixCode = JavaCodeUtils.replaceNode(javaClass, content, exp, "(" + rawExp + ")");
            int lineNum = javaClass.getCompilationUnit().getLineNumber(exp.getStartPosition());
            JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
        } else if (exps.size() == 2) {
            Expression left = exps.get(0);
            Expression right = exps.get(1);
            InfixExpression infix = (InfixExpression) left.getParent();
            InfixExpression.Operator operator = infix.getOperator();
            String rawLeft = JavaCodeUtils.getRawSignature(javaClass, left);
            String rawRight = JavaCodeUtils.getRawSignature(javaClass, right);
            String content = JavaCodeUtils.linesContent(javaClass, infix);
            String fix =
                    "(" + rawLeft + ") " + operator + " (" + rawRight + ")";
            String fixCode = JavaCodeUtils.replaceNode(javaClass, content, infix, fix);
            int lineNum = javaClass.getCompilationUnit().getLineNumber(infix.getStartPosition());
            JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
        } else {
            return;
        }
        defectInstance.setFixDesc("Wrap in parenthesis");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited fixerInfo field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.PARENTHESIS;
            fixerInfo.description = DefectFixerType4Java.PARENTHESIS.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
