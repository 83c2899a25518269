/*
 * Reports throw expressions whose operand text is exactly NULL, at the starting line of the throw.
 * detectDefectsForFileModel runs check, which logs before and after a traversal by LocalVisitor.
 * The visitor picks the unary expressions with the throw operator out of every expression and
 * passes them to checkRule, and the reports are returned after the walk.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports throw expressions whose operand is the NULL macro.
 */
public class ThrowNULLChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(ThrowNULLChecker.class);
    /**
     * Rule label used only in the debug messages.
     */
    private static final String THROW_NULL = "ThrowNULL";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(final CxxFileModel fileModel) {
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", THROW_NULL, fileModel.getFilePath()));
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", THROW_NULL, fileModel.getFilePath()));
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and cached; its description is the message of each report.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_THROW_NULL;
            info.description = "throwing the NULL macro will invoke an implementation-defined handler; NULL may be\n"
                    + "defined as either an integer literal equal to zero or the keyword nullptr.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private class LocalVisitor extends ASTVisitor {
        LocalVisitor() {
            // Needed for visit(IASTExpression) to be called at all.
            shouldVisitExpressions = true;
        }

        @Override
        public int visit(IASTExpression expression) {
            if (expression instanceof IASTUnaryExpression) {
                IASTUnaryExpression unaryExpression = (IASTUnaryExpression) expression;
                int operator = unaryExpression.getOperator();
                // Other unary operators are ignored; only throw expressions reach checkRule.
                if (operator == IASTUnaryExpression.op_throw) {
                    checkRule(unaryExpression);
                }
            }
            return PROCESS_CONTINUE;
        }

        private void checkRule(IASTUnaryExpression unaryExpression) {
            logger.debug(String.format(Locale.ROOT, "Checking assign expression %s...",
                    unaryExpression.getRawSignature()));

            final IASTExpression operand = unaryExpression.getOperand();

            // A throw without an operand, such as a bare "throw;", has nothing to compare and is
            // not reported.
            if (operand == null) {
                return;
            }
            final String raw = operand.getRawSignature();
            // Exact text comparison: "NULL" matches, but "(NULL)", "0" or "nullptr" do not, even
            // if NULL expands to one of them.
            if (raw.equals("NULL")) {
                final int lineNumber = unaryExpression.getFileLocation().getStartingLineNumber();
                saveDefectInstance(lineNumber, getFixerInfo().description);
            }
        }
    }
}
