/*
 * Reports assignments whose right-hand side contains a postfix increment or decrement of the very
 * variable being assigned, such as `i = i++`. Every Assignment node in the unit is visited. For
 * each one, a nested visitor walks its right-hand side looking for PostfixExpression nodes. Only a
 * defect location is recorded; no message or automatic fix is produced here.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.expression;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.PostfixExpression;

public class MultipleAssignmentFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(Assignment node) {
                checkAssignment(compilationUnit, node);
                return super.visit(node);
            }

        });

        return getCurrentFileDefectInstances();
    }

    /**
     * The nested visitor walks the whole right side, so `i = j + i--` is caught. Each matching
     * postfix yields its own defect, so `i = i++ + i++` gives two.
     */
    private void checkAssignment(CompilationUnit compilationUnit,Assignment node) {
        Expression left = node.getLeftHandSide();
        Expression right = node.getRightHandSide();

        right.accept(new ASTVisitor() {
            @Override
            public boolean visit(PostfixExpression node) {
                // Matching is by source text, so `this.i = i++` is not reported.
                if (left.toString().equals(node.getOperand().toString())) {
                    // The defect is placed at the assignment's left-hand side rather than at the
                    // postfix expression.
                    int bugLineNum = compilationUnit.getLineNumber(left.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(left.getStartPosition()) + 1;

                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixer = new FixerInfo();
            fixer.type = DefectFixerType4Java.MULTIPLE_ASSIGNMENT;
            fixer.description = DefectFixerType4Java.MULTIPLE_ASSIGNMENT.getDescription();
            this.fixerInfo = fixer;
        }
        return this.fixerInfo;
    }
}
