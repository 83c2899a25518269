/*
 * Flags a return whose expression is a plain assignment to a local variable, such as return count
 * = size();, and offers the fix return size();. A VariableVisitor pass over the unit records the
 * variable beans first. A second pass then checks each return statement against those beans. Each
 * finding carries one "Simplify" fix that replaces the assignment's range with the text of its
 * right-hand side.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Replace return assigned variable by assigning its right value
 */
public class ReturnAssignedVariableFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        final VariableVisitor variableVisitor = new VariableVisitor(compilationUnit);
        compilationUnit.accept(variableVisitor);
        // This pass has to come after the VariableVisitor run above, because
        // checkReturnAssignedVariable reads the beans it collected.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ReturnStatement node) {
                checkReturnAssignedVariable(javaClass, node, variableVisitor.getVariableBeans());
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    /**
     * Only a plain = qualifies. return n += 1; yields n + 1, and rewriting it to return 1; would
     * change the result, so compound operators are left alone.
     */
    private void checkReturnAssignedVariable(JavaClass javaClass, ReturnStatement node, List<VariableBean> variableBeans) {
        Expression expression = node.getExpression();
        if (!(expression instanceof Assignment)) {
            return;
        }

        Assignment assignment = (Assignment) expression;
        if (assignment.getOperator() != Assignment.Operator.ASSIGN
                || !isLocalVariable(assignment.getLeftHandSide(), variableBeans)) {
            return;
        }
        createDefectInstance(javaClass, assignment);
    }

    /**
     * this.total = v has a FieldAccess on the left, not a SimpleName, so it is never reported. A
     * name whose declaration bean is a FIELD is skipped as well.
     */
    private boolean isLocalVariable(Expression leftHandSide, List<VariableBean> variableBeans) {
        // Bindings are not resolved, so the nearest declaration of the name decides.
        return leftHandSide instanceof SimpleName
                && JavaCodeUtils.getDeclarationBean(variableBeans, (SimpleName) leftHandSide)
                        .filter(bean -> bean.getPosition() != VariableBean.Position.FIELD).isPresent();
    }

    /**
     * The defect and its fix share one range, so applying the fix overwrites exactly the
     * assignment text. Example: in return total = a + b; the range covers total = a + b and the
     * replacement is a + b.
     */
    private void createDefectInstance(JavaClass javaClass, Assignment assignment) {
        final Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), assignment);
        DefectInstance defectInstance = createADummyDefectInstance(range.getxFrom(), range.getyFrom(),
                range.getxTo(), range.getyTo() + 1);
        defectInstance.setMessage(DefectFixerType4Java.RETURN_ASSIGNED_VARIABLE.getDescription());

        // toString renders the expression from the AST rather than copying source text, so spacing
        // and comments inside it may differ.
        String fixContent = assignment.getRightHandSide().toString();
        FixRange fixRange = new FixRange(range.getxFrom(), range.getyFrom(), range.getxTo(), range.getyTo() + 1);
        FixAction fixAction = new FixAction(fixRange, fixContent);
        FixOption fixOption = new FixOption();
        fixOption.setDescription("Simplify");
        fixOption.addAction(fixAction);
        defectInstance.setFixes(Collections.singletonList(fixOption));

        // Appended directly to the per-file list that detectDefectsForFileModel returns.
        getCurrentFileDefectInstances().add(defectInstance);
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
    }

    private VariableDeclarationStatement getVariableDeclarationStatement(ASTNode expression) {
        VariableDeclarationStatement variableDeclarationStatement = null;
        while (expression != null) {
            expression = expression.getParent();
            if (expression instanceof VariableDeclarationStatement) {
                variableDeclarationStatement = (VariableDeclarationStatement) expression;
                expression = null;
            }
        }

        return variableDeclarationStatement;
    }

    /**
     * The FixerInfo is built on the first call and cached in the inherited field for later calls.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {

            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.RETURN_ASSIGNED_VARIABLE;
            fixerInfo.description = DefectFixerType4Java.RETURN_ASSIGNED_VARIABLE.getDescription();

            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
