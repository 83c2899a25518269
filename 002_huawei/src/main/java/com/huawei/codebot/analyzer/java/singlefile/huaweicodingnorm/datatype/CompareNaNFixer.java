/*
 * Reports comparisons whose left or right operand is written as Double.NaN or Float.NaN, using an
 * anonymous visitor over every infix expression whose operator is in Constant.COMPARE_OPERATORS.
 * Each match is saved with the JavaClass, the NaN operand and the other operand in its context.
 * generateFixCode later reads these to rewrite == and != into an isNaN call on the same lines.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Checks for condition compares the NaN
 */
public class CompareNaNFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                // Operands are matched by their AST text, so java.lang.Double.NaN or a statically
                // imported NaN is not reported. When both sides are NaN, two defects are saved for
                // the same comparison.
                if (Constant.COMPARE_OPERATORS.stream().anyMatch(operator -> operator.equals(node.getOperator()))) {
                    Expression left = node.getLeftOperand();
                    Expression right = node.getRightOperand();
                    // Line and column come from the start of the whole comparison; one is added to
                    // JDT's zero-based column.
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                    if (left.toString().equals("Double.NaN") || left.toString().equals("Float.NaN")) {
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        instance.getContext().add("javaClass", javaClass);
                        instance.getContext().add("nan", left);
                        instance.getContext().add("exp", right);
                        saveDefectInstance(instance);
                    }
                    if (right.toString().equals("Double.NaN") || right.toString().equals("Float.NaN")) {
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        instance.getContext().add("javaClass", javaClass);
                        instance.getContext().add("nan", right);
                        instance.getContext().add("exp", left);
                        saveDefectInstance(instance);
                    }
                }
                // The default result is true, so the visitor descends and comparisons nested
                // inside this one are also checked.
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        Expression exp = (Expression) defectInstance.getContext().get("exp").get(0);
        // The other operand's parent is taken as the comparison itself. Operators other than ==
        // and != (such as <) are reported but get no fix here.
        InfixExpression infix = (InfixExpression) exp.getParent();
        InfixExpression.Operator operator = infix.getOperator();
        // Only == and != can be replaced with isNaN
        if (operator != InfixExpression.Operator.EQUALS
                && operator != InfixExpression.Operator.NOT_EQUALS) return;
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        int lineNum = defectInstance.getMainBuggyLineNumber();
        Expression nan = (Expression) defectInstance.getContext().get("nan").get(0);
        String raw = JavaCodeUtils.getRawSignature(javaClass, infix);
        // The class name is the text before the first dot of the NaN operand, and the other
        // operand keeps its source text. For d != Double.NaN the fix becomes !Double.isNaN(d).
        String fix = nan.toString().split("\\.")[0] + ".isNaN("
                + JavaCodeUtils.getRawSignature(javaClass, exp) + ")";
        if (operator == InfixExpression.Operator.NOT_EQUALS) {
            fix = '!' + fix;
        }
        String content = JavaCodeUtils.linesContent(javaClass, infix);
        // The comparison's raw text is replaced within the lines it occupies, and every copy of
        // that text in those lines is replaced.
        JavaCodeUtils.updateLines(defectInstance, lineNum, content, content.replace(raw, fix));
        defectInstance.setFixDesc("Replace with isNaN");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the FixerInfo once and caches it in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.COMPARE_NAN;
            fixerInfo.description = DefectFixerType4Java.COMPARE_NAN.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
