/*
 * Finds conditional expressions `c ? a : b` whose two branches are plain variable names with known
 * declared types that differ. When the two types are exactly `int` and `Integer`, it auto-fixes by
 * wrapping the `int` branch in `Integer.valueOf`. A single traversal by the nested visitor
 * collects both the conditional expressions and the variable declarations used for type lookup.
 * Detection stores both types, both branch names and the JavaClass in the defect context for
 * generateFixCode.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.expression;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.SimpleName;

public class OperandTypeInConditionalExpressionFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        OperandTypeInConditionalExpressionVisitor visitor = new OperandTypeInConditionalExpressionVisitor(compilationUnit);
        compilationUnit.accept(visitor);

        visitor.getConditionalExpressions().forEach(conditionalExpression -> {
            Expression secondExpression = conditionalExpression.getThenExpression();
            Expression thirdExpression = conditionalExpression.getElseExpression();

            // Both branches must be bare names; `flag ? a : 0` or `flag ? a : b.c` is never
            // checked.
            if (!(secondExpression instanceof SimpleName && thirdExpression instanceof SimpleName)) {
                return;
            }

            String secondType = JavaCodeUtils.getVarType(visitor.getVariableBeans(), (SimpleName) secondExpression);
            String thirdType = JavaCodeUtils.getVarType(visitor.getVariableBeans(), (SimpleName) thirdExpression);

            // An empty type, meaning no declaration was found, ends the check. Matching types such
            // as `int` and `int` also end it.
            if (secondType.isEmpty() || thirdType.isEmpty() || secondType.equals(thirdType)) {
                return;
            }

            int bugLineNum = compilationUnit.getLineNumber(conditionalExpression.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(conditionalExpression.getStartPosition()) + 1;

            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.getContext().add("secondType", secondType);
            instance.getContext().add("thirdType", thirdType);
            instance.getContext().add("secondExpr", secondExpression); //appears from left to right
            instance.getContext().add("thirdExpr", thirdExpression);
            instance.getContext().add("javaClass", javaClass);
            saveDefectInstance(instance);
        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        String secondType = (String) defectInstance.getContext().get("secondType").get(0);
        String thirdType = (String) defectInstance.getContext().get("thirdType").get(0);
        SimpleName secondExpr = (SimpleName) defectInstance.getContext().get("secondExpr").get(0);
        SimpleName thirdExpr = (SimpleName) defectInstance.getContext().get("thirdExpr").get(0);
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);

        SimpleName target;
        // 按照 int 和 Integer 的大小顺序，提供两种自动修复的方案
        if (secondType.equals("Integer") && thirdType.equals("int")) {
            target = thirdExpr;
        } else if (secondType.equals("int") && thirdType.equals("Integer")) {
            target = secondExpr;
        } else {
            return;
        }

        String content = JavaCodeUtils.linesContent(javaClass, target);
        // Example: `flag ? boxed : count` with `count` declared `int` becomes `flag ? boxed :
        // Integer.valueOf(count)`.
        String fixCode = JavaCodeUtils.replaceNode(javaClass, content, target, "Integer.valueOf(" + target.getIdentifier() + ")");

        // The target's own line is updated, which can differ from the defect's line when the
        // expression spans several lines.
        int lineNumber = javaClass.getCompilationUnit().getLineNumber(target.getStartPosition());
        JavaCodeUtils.updateLines(defectInstance, lineNumber, content, fixCode);
        defectInstance.setFixDesc("Unify types");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixer = new FixerInfo();
            fixer.type = DefectFixerType4Java.OPERAND_TYPE_IN_CONDITIONAL_EXPRESSION;
            fixer.description = DefectFixerType4Java.OPERAND_TYPE_IN_CONDITIONAL_EXPRESSION.getDescription();
            this.fixerInfo = fixer;
        }
        return this.fixerInfo;
    }


    /**
     * Extends VariableVisitor so that variable declarations are gathered in the same pass.
     * Conditional expressions are kept in visit order, and super.visit preserves the parent's
     * handling of them.
     */
    private static class OperandTypeInConditionalExpressionVisitor extends VariableVisitor {
        private final List<ConditionalExpression> conditionalExpressions = new ArrayList<>();

        public OperandTypeInConditionalExpressionVisitor(CompilationUnit compilationUnit) {
            super(compilationUnit);
        }

        @Override
        public boolean visit(ConditionalExpression node) {
            conditionalExpressions.add(node);
            return super.visit(node);
        }

        public List<ConditionalExpression> getConditionalExpressions() {
            return conditionalExpressions;
        }
    }
}
