/*
 * Detects comparisons whose left operand is a constant and whose right operand is not, such as `5
 * == x`, and auto-fixes them by swapping the operands. When swapping, `<` and `>` are reversed. A
 * first traversal collects the names of static final fields into constantFields. A second
 * traversal then checks every infix expression against that list. A constant-left comparison that
 * opens a range check like `0 < i && i < 10` is left alone. The detection step stores the infix
 * node and the JavaClass in the defect context, and generateFixCode reads them back to rewrite the
 * line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.expression;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ExpressionComparisonFixer extends JavaGenericDefectFixer {
    /**
     * Names of only capitals, digits and underscores; applied to the last segment of qualified
     * names such as `Integer.MAX_VALUE`, whose declarations are outside the file.
     */
    private static final Pattern CONSTANT_VAR_PATTERN = Pattern.compile("[A-Z0-9_]+");
    /**
     * Holds identifiers of static final fields. Matching elsewhere is by simple identifier only,
     * so any other name spelled the same, such as a local variable, also counts as constant.
     */
    protected List<String> constantFields = new ArrayList<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Must run before the comparison pass, because checkComparison reads constantFields. Doing
        // it as a separate pass lets fields declared below a comparison still count.
        initConstantField(compilationUnit);

        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(InfixExpression node) {
                checkComparison(javaClass, node, constantFields);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    protected void initConstantField(CompilationUnit compilationUnit) {
        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(FieldDeclaration node) {
                // Both modifiers are required. Every fragment of a declaration such as `static
                // final int A = 1, B = 2;` adds its name. The traversal also enters nested
                // classes.
                if (JavaCodeUtils.isStatic(node.modifiers()) && JavaCodeUtils.isFinal(node.modifiers())) {
                    node.fragments().stream()
                            .filter(obj -> obj instanceof VariableDeclarationFragment)
                            .forEach(obj -> {
                                VariableDeclarationFragment fragment = (VariableDeclarationFragment) obj;
                                constantFields.add(fragment.getName().getIdentifier());
                            });
                }
                return super.visit(node);
            }
        });
    }

    private void checkComparison(JavaClass javaClass, InfixExpression node, List<String> constants) {
        // Operators outside Constant.COMPARE_OPERATORS, such as `&&` or `+`, end the check at
        // once.
        if (!Constant.COMPARE_OPERATORS.contains(node.getOperator())) {
            return;
        }

        Expression left = node.getLeftOperand();
        Expression right = node.getRightOperand();
        boolean isLeftConstant = isConstant(left, constants);
        boolean isRightConstant = isConstant(right, constants);

        // Only a constant on the left with a non-constant on the right is reported: `5 == x` is
        // flagged, while `x == 5` and `5 == 6` are not.
        if (isLeftConstant && !isRightConstant) {
            // Trace for `0 < i && i < 10`: the node `0 < i` has an `&&` parent whose right operand
            // `i < 10` uses the same direction and starts with the same `i`, so no defect is made.
            if (checkRangeCompare(node)) {
                return;
            }

            CompilationUnit compilationUnit = javaClass.getCompilationUnit();
            int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;

            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            // These context keys are what generateFixCode reads back; renaming them here requires
            // the same change there.
            instance.getContext().add("infix", node);
            instance.getContext().add("javaClass", javaClass);
            saveDefectInstance(instance);
        }
    }

    /**
     * Returns true only when the node sits under a `&&` whose right operand is another comparison
     * forming a range with it, as isRangeCompare decides.
     */
    private boolean checkRangeCompare(InfixExpression node) {
        ASTNode parent = node.getParent();
        if (!(parent instanceof InfixExpression)) {
            return false;
        }

        InfixExpression parentInfix = (InfixExpression) parent;
        if (!InfixExpression.Operator.CONDITIONAL_AND.equals(parentInfix.getOperator())) {
            return false;
        }

        Expression parentRight = parentInfix.getRightOperand();
        if (!(parentRight instanceof InfixExpression)) {
            return false;
        }

        InfixExpression rightInfix = (InfixExpression) parentRight;
        return isRangeCompare(node, rightInfix);
    }

    /**
     * Names count as constant if collected or, for qualified names, if upper-case. Prefix
     * expressions such as `-1` or `!FLAG` recurse into their operand. Literal forms count
     * directly. Any other node, including a parenthesized expression, yields false.
     */
    protected boolean isConstant(ASTNode expression, List<String> constants) {
        if (expression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) expression;
            return constants.contains(simpleName.getIdentifier());
        }

        if(expression instanceof QualifiedName) {
            QualifiedName qualifiedName = (QualifiedName) expression;
            SimpleName simpleName = qualifiedName.getName();
            String identifier = simpleName.getIdentifier();
            return CONSTANT_VAR_PATTERN.matcher(identifier).matches() || constants.contains(identifier);
        }

        if (expression instanceof PrefixExpression) {
            PrefixExpression prefixExpression = (PrefixExpression) expression;
            return isConstant(prefixExpression.getOperand(), constants);
        }

        return expression instanceof NumberLiteral
                || expression instanceof StringLiteral
                || expression instanceof BooleanLiteral
                || expression instanceof CharacterLiteral
                || expression instanceof NullLiteral
                || expression instanceof TypeLiteral;
    }

    /**
     * 判断是否为两个门限判断
     * @param left c1 < a
     * @param right a < c2
     * @return true or false.
     */
    private boolean isRangeCompare(InfixExpression left, InfixExpression right) {
        // `<` and `<=` are treated as one direction and `>` and `>=` as the other, so `0 <= i && i
        // < n` still counts as a range.
        List<InfixExpression.Operator> less = Arrays.asList(InfixExpression.Operator.LESS,
                InfixExpression.Operator.LESS_EQUALS);
        List<InfixExpression.Operator> greater = Arrays.asList(InfixExpression.Operator.GREATER,
                InfixExpression.Operator.GREATER_EQUALS);

        boolean isSameOperator = (less.contains(left.getOperator()) && less.contains(right.getOperator()))
                || (greater.contains(left.getOperator()) && greater.contains(right.getOperator()));
        // Compared by source text, so `i` and `this.i` do not count as the same operand.
        boolean isSameOperand = left.getRightOperand().toString().equals(right.getLeftOperand().toString());

        return isSameOperator && isSameOperand;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Both context entries were added by checkComparison when the defect was created.
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        InfixExpression infix = (InfixExpression) defectInstance.getContext().get("infix").get(0);

        Expression left = infix.getLeftOperand();
        Expression right = infix.getRightOperand();

        String part1 = JavaCodeUtils.getRawSignature(javaClass, left);
        String part3 = JavaCodeUtils.getRawSignature(javaClass, right);

        InfixExpression.Operator operator = infix.getOperator();
        // Spaces are added around the operator because the fix is rebuilt from the raw operand
        // texts alone.
        String part2 = reverseOperator(" " + operator.toString() + " ", operator);

        String raw = JavaCodeUtils.getRawSignature(javaClass, infix);
        // Example: `5 < x` becomes `x > 5`, `MAX >= n` becomes `n <= MAX`, and `5 == x` becomes `x
        // == 5`.
        String fix = part3 + part2 + part1;

        String content = JavaCodeUtils.linesContent(javaClass, infix);
        int lineNum = defectInstance.getMainBuggyLineNumber();
        // String.replace swaps every occurrence of the raw comparison text within the line
        // content, not only the reported one.
        JavaCodeUtils.updateLine(defectInstance, lineNum, content.replace(raw, fix));
        defectInstance.setFixDesc("Reverse operator");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Only the angle character is swapped, so `<=` becomes `>=` and `>=` becomes `<=`; equality
     * operators are returned unchanged.
     */
    private String reverseOperator(String part, InfixExpression.Operator operator) {
        if (operator.equals(InfixExpression.Operator.GREATER)
                || operator.equals(InfixExpression.Operator.GREATER_EQUALS)) {
            return part.replaceAll(">", "<");
        } else if (operator.equals(InfixExpression.Operator.LESS)
                || operator.equals(InfixExpression.Operator.LESS_EQUALS)){
            return part.replaceAll("<", ">");
        } else {
            return part;
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixer = new FixerInfo();
            fixer.type = DefectFixerType4Java.EXPRESSION_COMPARISON;
            fixer.description = DefectFixerType4Java.EXPRESSION_COMPARISON.getDescription();
            this.fixerInfo = fixer;
        }
        return this.fixerInfo;
    }
}
