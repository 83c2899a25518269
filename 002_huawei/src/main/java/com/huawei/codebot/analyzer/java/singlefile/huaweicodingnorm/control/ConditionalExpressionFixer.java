/*
 * Walks a Java syntax tree once and reports == or != comparisons against boolean constants as it
 * goes. During the same walk it collects every root expression that contains an infix operator,
 * and every if, while, do, for and ternary condition. After the walk, each collected root has its
 * && and || operators counted against a configurable limit, and each condition is tested for being
 * a bare assignment. All three checks add defects to the fixer's per-file list, which the entry
 * method then returns.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class ConditionalExpressionFixer extends JavaGenericDefectFixer {

    /**
     * Maximum number of logical operators, 3 unless configured otherwise.
     * */
    private final int MAX_CONDITION_NUM = RuleOptions.getLocalOptionAsInteger("ConditionalExpression",
            "maxConditionNum", 3);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Search root expression for logical operator, such as &&, ||
        Set<Expression> rootExpressions = new HashSet<>();

        // Search condition expression for =
        Set<Expression> conditionExpressions = new HashSet<>();

        // Both sets hold AST nodes, which compare by identity, so a root reached from several
        // nested infix expressions is stored and checked only once.
        compilationUnit.accept(
            new ASTVisitor() {
                @Override
                public boolean visit(InfixExpression node) {
                    checkBooleanCompare(compilationUnit, node);
                    // Every infix expression, not only && or ||, contributes its outermost
                    // enclosing expression; the operator count later simply finds zero in roots
                    // that have no conditional operators.
                    rootExpressions.add(getRootExpression(node));
                    return super.visit(node);
                }

                @Override
                public boolean visit(ReturnStatement node) {
                    // Returning false stops descent into return statements. Nothing in a returned
                    // expression, including a lambda or anonymous class written there, is
                    // compared, counted or collected as a condition.
                    return false;
                }

                @Override
                public boolean visit(IfStatement node) {
                    conditionExpressions.add(node.getExpression());
                    return super.visit(node);
                }

                @Override
                public boolean visit(WhileStatement node) {
                    conditionExpressions.add(node.getExpression());
                    return super.visit(node);
                }

                @Override
                public boolean visit(DoStatement node) {
                    conditionExpressions.add(node.getExpression());
                    return super.visit(node);
                }

                @Override
                public boolean visit(ForStatement node) {
                    // A for loop without a condition yields null here, which checkAssignment
                    // skips.
                    conditionExpressions.add(node.getExpression());
                    return super.visit(node);
                }

                @Override
                public boolean visit(ConditionalExpression node) {
                    conditionExpressions.add(node.getExpression());
                    return super.visit(node);
                }
            }
        );

        // Counting waits until the walk ends so that each root is counted once as a whole rather
        // than once per nested operator.
        rootExpressions.forEach((expression) -> checkBooleanCount(compilationUnit, expression));
        conditionExpressions.forEach((expression) -> checkAssignment(compilationUnit, expression));

        return getCurrentFileDefectInstances();
    }

    /**
     * Avoid using == or != to compare with Boolean.TRUE, Boolean.FALSE or a boolean.
     * */
    private void checkBooleanCompare(CompilationUnit compilationUnit, InfixExpression infix) {
        InfixExpression.Operator operator = infix.getOperator();
        // Relational, arithmetic and conditional operators are ignored; only equality tests are
        // checked.
        if (!operator.equals(InfixExpression.Operator.EQUALS) && !operator.equals(InfixExpression.Operator.NOT_EQUALS)) {
            return;
        }

        // Only the two main operands are inspected; in a chain such as a == b == true the trailing
        // operand is held in the extended operands and is not checked.
        Arrays.asList(infix.getLeftOperand(), infix.getRightOperand()).forEach((expression) -> {
            // The Boolean constants are matched by their source text, so a statically imported
            // TRUE written without the class name does not match; true and false literals match by
            // node type.
            if (!expression.toString().equals("Boolean.TRUE") && !expression.toString().equals("Boolean.FALSE")
                    && !(expression instanceof BooleanLiteral)) {
                return;
            }

            int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
            // JDT columns are zero-based, so one is added to report a one-based column; the defect
            // marks the constant operand itself, not the whole comparison.
            int bugColumnNum = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            defectInstance.setMessage("Do not compare expression with '" + expression + "'");
            saveDefectInstance(defectInstance);
        });
    }

    /**
     * The number of logical operators cannot exceed the configured maximum.
     * */
    private void checkBooleanCount(CompilationUnit compilationUnit, Expression expression) {
        AtomicInteger count = new AtomicInteger(0);
        expression.accept(
            new ASTVisitor() {
                @Override
                public boolean visit(InfixExpression node) {
                    // JDT stores a same-operator chain such as a && b && c as one node with c in
                    // its extended operands, so this counts 1 for the node plus 1 per extended
                    // operand, giving 2. The expression a && b || c parses as two nodes, which
                    // also gives 2.
                    if (node.getOperator().equals(InfixExpression.Operator.CONDITIONAL_AND)
                            || node.getOperator().equals(InfixExpression.Operator.CONDITIONAL_OR)) {
                        count.incrementAndGet();
                        node.extendedOperands().forEach((obj) -> count.incrementAndGet());
                    }
                    // Descends into every child, so operators inside method arguments or lambdas
                    // under the root are added to the same total.
                    return super.visit(node);
                }
            }
        );

        if (count.get() <= MAX_CONDITION_NUM) {
            return;
        }

        int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
        DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        defectInstance.setMessage("Number of logical operators should not exceed " + MAX_CONDITION_NUM);
        saveDefectInstance(defectInstance);
    }

    /**
     * Report an assignment found in a condition expression.
     * */
    private void checkAssignment(CompilationUnit compilationUnit, Expression expression) {
        if (expression == null) {
            return;
        }

        // Only the condition's top node is tested, so an assignment nested deeper, as in (n =
        // read()) > 0, is not reported.
        if (!(expression instanceof Assignment)) {
            return;
        }

        int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
        DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        defectInstance.setMessage("Do not perform assignment in conditional expression");
        saveDefectInstance(defectInstance);
    }

    /**
     * Get the root expression of logical operator which is not contained by other expressions.
     * */
    private Expression getRootExpression(ASTNode node) {
        ASTNode parent = node.getParent();
        // Climbs while the parent is still an expression and returns the highest one. For x == 1
        // inside if (x == 1 && y), the && node's own parent is the IfStatement, so the && node is
        // returned.
        while (parent instanceof Expression) {
            if (!(parent.getParent() instanceof Expression)) {
                return (Expression) parent;
            }
            parent = parent.getParent();
        }

        // Reached only when the node's direct parent is not an expression, which makes the node
        // its own root.
        return (Expression) node;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first request and cached in the inherited fixerInfo field, so later calls
        // return the same object.
        if (fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();

            newInfo.type = DefectFixerType4Java.CONDITIONAL_EXPRESSION;
            newInfo.description = DefectFixerType4Java.CONDITIONAL_EXPRESSION.getDescription();

            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
