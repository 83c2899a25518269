/*
 * Flags simple assignments whose right side is a unary expression and whose source text puts a +
 * or - straight after the = and then whitespace, the layout of "x =- 1" that reads like a compound
 * assignment. The visitor passes every expression to visitExpression, which checks the AST shape
 * first and the raw text second, and reports the starting line of the assignment.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class SuspiciousUnaryVisitor extends CxxGenericDefectFixer {
    /** Matches an assignment directly followed by a unary sign and whitespace, such as "x =- 1" */
    static final Pattern ERROR_PATTERN = Pattern.compile("^.*=[\\+|-]\\s+.*$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());
        return getCurrentFileDefectInstances();
    }

    private class LocalVisitor extends ASTVisitor {
        LocalVisitor() {
            shouldVisitExpressions = true;
        }

        @Override
        public int visit(IASTExpression expression) {
            visitExpression(expression);
            return ASTVisitor.PROCESS_CONTINUE;
        }
    }

    private void visitExpression(IASTExpression expression) {
        if (expression instanceof IASTBinaryExpression) {
            // Only op_assign is checked, so real compound assignments such as "x -= 1" never reach
            // the text test.
            if (((IASTBinaryExpression) expression).getOperator() == IASTBinaryExpression.op_assign
                    && ((IASTBinaryExpression) expression).getOperand2() instanceof IASTUnaryExpression) {
                String rawSignature = expression.getRawSignature();
                // matches() needs the whole text to fit: "x =- 1" is reported, while "x = -1"
                // (space before the sign) and "x =-1" (no whitespace after it) are not; because .
                // does not cross line breaks, an assignment written over several lines is not
                // matched either.
                if (ERROR_PATTERN.matcher(rawSignature).matches()) {
                    saveDefectInstance(expression.getFileLocation().getStartingLineNumber(),
                            getFixerInfo().description);
                }
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once on first call and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SUSPICIOUS_UNARY;
            info.description = "suspicious use of unary operator could be confused for compound assignment.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
