/*
 * Finds C and C++ conditional expressions whose false branch is a bare assignment, such as `c ? a
 * : b = 1`, which parses as `c ? a : (b = 1)`. Each run walks the whole translation unit with a
 * visitor. The visitor reports every such conditional at the line where it starts, and the
 * collected defects are then returned for that file. A parenthesized branch is parsed as a unary
 * bracketed expression rather than a binary one, so it is not reported.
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
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTConditionalExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTConditionalExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conditional Operator False-Expression Checker
 */
public class ConditionalOperatorFalseExpressionChecker extends CxxGenericDefectFixer {
    private static final Logger logger =
            LoggerFactory.getLogger(ConditionalOperatorFalseExpressionChecker.class);
    private static final String NAME = "ConditionalOperatorFalseExpression";

    /**
     * Logs around a single pass of the visitor over the whole unit; all findings are saved as a
     * side effect of that pass.
     */
    private void check(IASTTranslationUnit translationUnit, String actualPath) {
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", NAME, actualPath));
        translationUnit.accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", NAME, actualPath));
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String actualPath = fileModel.getFilePath();
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();

        check(translationUnit, actualPath);

        // Returns what the visitor's saveDefectInstance calls recorded for the current file.
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first call and cached in the inherited field, so later calls return
        // the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();

            info.type = DefectFixerType4C.C_RULE_ID_CONDITIONAL_OPERATOR_FALSE_EXPRESSION;
            info.description = "unparenthesized assignment as false expression of conditional operator.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

    /**
     * Conditional Expression False-Expression
     */
    private class LocalVisitor extends ASTVisitor {
        LocalVisitor() {
            // Without this flag the visitor's expression callback is never invoked.
            this.shouldVisitExpressions = true;
        }

        @Override
        public int visit(IASTExpression expression) {
            // The C and C++ parsers produce different node classes for ?:, so each gets its own
            // overload; a node matches at most one of them.
            if (expression instanceof CPPASTConditionalExpression) {
                checkRule((CPPASTConditionalExpression)expression);
            }
            if (expression instanceof CASTConditionalExpression) {
                checkRule((CASTConditionalExpression)expression);
            }
            // Continuing into children lets nested conditionals, for example one inside another's
            // branch, be checked too.
            return PROCESS_CONTINUE;
        }

        private void checkRule(CASTConditionalExpression expression) {
            logger.debug(String.format(Locale.ROOT, "Checking condition expression '%s'...", expression.getRawSignature()));
            // The negative result expression is the branch after the colon.
            IASTExpression falseExpression = expression.getNegativeResultExpression();
            if (falseExpression instanceof IASTBinaryExpression) {
                IASTBinaryExpression binaryExpression = (IASTBinaryExpression)falseExpression;
                int op = binaryExpression.getOperator();
                // The range from op_assign to op_binaryOrAssign covers plain and compound
                // assignments such as = and +=; comparison and arithmetic operators fall outside
                // it.
                if (op >= IASTBinaryExpression.op_assign && op <= IASTBinaryExpression.op_binaryOrAssign) {
                    // The line reported is where the whole conditional starts, which may differ
                    // from the assignment's line when the expression spans several lines.
                    int lineNumber = expression.getFileLocation().getStartingLineNumber();
                    String message = String.format(Locale.ROOT,
                            " Problem\uff1aconditional assignment expression '%s' without parentheses",
                            falseExpression.getRawSignature());
                    saveDefectInstance(lineNumber, message);
                }
            }
        }

        /**
         * Same rule as the C overload, applied to C++ nodes.
         */
        private void checkRule(CPPASTConditionalExpression expression) {
            logger.debug(String.format(Locale.ROOT, "Checking condition expression '%s'...", expression.getRawSignature()));
            IASTExpression falseExpression = expression.getNegativeResultExpression();
            if (falseExpression instanceof IASTBinaryExpression) {
                IASTBinaryExpression binaryExpression = (IASTBinaryExpression)falseExpression;
                int op = binaryExpression.getOperator();
                if (op >= IASTBinaryExpression.op_assign && op <= IASTBinaryExpression.op_binaryOrAssign) {
                    int lineNumber = expression.getFileLocation().getStartingLineNumber();
                    String message = String.format(Locale.ROOT,
                            " Problem\uff1aconditional assignment expression '%s' without parentheses",
                            falseExpression.getRawSignature());
                    saveDefectInstance(lineNumber, message);
                }
            }
        }
    }
}
