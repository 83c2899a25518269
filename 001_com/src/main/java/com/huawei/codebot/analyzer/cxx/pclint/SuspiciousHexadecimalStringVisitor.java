/*
 * Walks every expression of the file's translation unit and flags literal expressions whose source
 * text contains a backslash, a zero, an x and hex digits, reporting the literal's starting line
 * with the rule description. The anonymous visitor passes each expression to visitExpression and
 * keeps traversing, and the reports gathered during the walk are returned afterwards.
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
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;

public class SuspiciousHexadecimalStringVisitor extends CxxGenericDefectFixer {
    /**
     * Matches "\0x" followed by hex digits, which is a NUL character followed by
     * literal text rather than a hexadecimal escape.
     */
    static final Pattern SUSPICIOUS_STRING_PATTERN = Pattern.compile("\\\\0x[a-fA-F0-9]+");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag the visitor's expression callback is not invoked at all.
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                visitExpression(expression);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void visitExpression(IASTExpression expression) {
        if (expression instanceof IASTLiteralExpression) {
            // The raw signature is the literal as written, so an escape keeps its backslash:
            // source text "\0x41" matches, while a numeric literal such as 0x41 has no backslash
            // and does not; find() accepts the sequence anywhere in the literal.
            String variable = expression.getRawSignature();
            if (SUSPICIOUS_STRING_PATTERN.matcher(variable).find()) {
                saveDefectInstance(expression.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and reused; its description is also the message of every report
        // this checker saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SUSPICIOUS_HEXADECIMAL_STRING;
            info.description = "the sequence represents a NUL character followed by the literal string.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
