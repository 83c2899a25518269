/*
 * Reports a comparison such as c == EOF or c < EOF when the operand compared with EOF has type
 * char. An expression visitor passes every binary expression to visitBinaryExpression, which keeps
 * only the six relational and equality operators. It then finds the operand opposite the literal
 * text EOF and saves a defect at the expression's start line if that operand's type prints as
 * char.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareTypeWithEOFVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(CompareTypeWithEOFVisitor.class);

    private static final String NAME = "CompareTypeWithEOF";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        translationUnit.accept(new LocalVisitor());

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_COMPARE_TYPE_WITH_EOF;
            info.description = "comparing type 'type' with EOF.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

    /**
     * Without shouldVisitExpressions the CDT visitor would not call visit(IASTExpression).
     * Returning super.visit continues into subexpressions, so a comparison nested inside a larger
     * condition such as a && c == EOF is still seen.
     */
    private class LocalVisitor extends ASTVisitor {
        {
            shouldVisitExpressions = true;
        }

        @Override
        public int visit(IASTExpression expression) {
            if (expression instanceof IASTBinaryExpression) {
                visitBinaryExpression((IASTBinaryExpression) expression);
            }
            return super.visit(expression);
        }
    }

    private void visitBinaryExpression(IASTBinaryExpression binaryExpression) {
        int operator = binaryExpression.getOperator();
        if (!isCompareOperator(operator)) {
            return;
        }

        // EOF is recognised by the operand's source text alone, so only the bare token matches and
        // (EOF) does not. When both sides read EOF, the first branch wins and operand2 is the one
        // whose type is checked.
        String operand1 = binaryExpression.getOperand1().getRawSignature();
        String operand2 = binaryExpression.getOperand2().getRawSignature();
        IASTExpression expr;
        if (operand1.equals("EOF")) {
            expr = binaryExpression.getOperand2();
        } else if (operand2.equals("EOF")) {
            expr = binaryExpression.getOperand1();
        } else {
            expr = null;
        }

        if (expr == null) {
            return;
        }
        // The type's string form must equal char exactly, so char c; c != EOF is reported while
        // getchar() != EOF, typed int, is not. A null type, where none was computed, is skipped.
        IType type = expr.getExpressionType();
        if (type != null && type.toString().equals("char")) {
            saveDefectInstance(binaryExpression.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }
    }

    /**
     * Assignment, arithmetic and logical operators return false here, so x = EOF or x + EOF is
     * never reported.
     */
    private boolean isCompareOperator(int operator) {
        return operator == IASTBinaryExpression.op_lessEqual ||
                operator == IASTBinaryExpression.op_lessThan ||
                operator == IASTBinaryExpression.op_greaterEqual ||
                operator == IASTBinaryExpression.op_greaterThan ||
                operator == IASTBinaryExpression.op_equals ||
                operator == IASTBinaryExpression.op_notequals;
    }
}
