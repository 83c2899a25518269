/*
 * Reports literal expressions whose text ends in a lower-case l, which can be misread as the digit
 * 1. The anonymous visitor sends every expression to visitExpression. That method ignores
 * non-literals and exempts the endings ul and ull. Any other literal ending in l is saved as a
 * defect at its starting line.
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
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;

/**
 * Caution should be taken to ensure that lower case 'l' or the number one is used appropriately within a literal
 * suffix.
 */
public class SuspiciousConstantVisitor extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {

            {
                this.shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                visitExpression(expression);
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void visitExpression(IASTExpression expression) {
        if (!(expression instanceof IASTLiteralExpression)) {
            return;
        }
        // The literal's text comes from toString, and the tests on it are case-sensitive, so "10L"
        // or "10UL" are never reported.
        String operandValue = expression.toString();
        // "10ul" and "10ull" return at these two checks, while "10l" and "10ll" reach the last
        // test and are reported.
        if (operandValue.endsWith("ul")) {
            return;
        }
        if (operandValue.endsWith("ull")) {
            return;
        }
        if (operandValue.endsWith("l")) {
            saveDefectInstance(expression.getFileLocation().getStartingLineNumber(), this.getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SUSPICIOUS_CONSTANT;
            info.description = "suspicious constant (L or one?).";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
