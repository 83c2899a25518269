/*
 * Flags printf-style calls whose string arguments contain a '%' followed directly by a '-' or '0'
 * flag and then a conversion letter, a length modifier or '.', with no width digits in between.
 * check walks the tree recursively down to each function definition. Within each body it examines
 * only top-level expression statements that are direct function calls whose callee text contains
 * "printf". Each offending call stores its line in a map keyed by line number, and check then
 * reports every key once. Several offending calls on the same line therefore give a single defect.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * printf格式串中的标志字符后缺少字段宽度
 */
public class FieldWidthForFlagStringChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FieldWidthForFlagStringChecker.class);

    /**
     * Matches are plain substring tests: "%-d" and "%-.2f" match, but "%-5d" does not because a
     * digit follows the flag.
     */
    private final List<String> formatOperators = Arrays.asList("%-a", "%-A", "%-c", "%-d", "%-s", "%-e", "%-E", "%-f",
            "%-g", "%-G", "%-i", "%-o", "%-p", "%-u", "%-x", "%-X", "%-.", "%-h", "%-l", "%-L", "%-t", "%-z",
            "%0a", "%0A", "%0c", "%0d", "%0s", "%0e", "%0E", "%0f", "%0g", "%0G", "%0i", "%0o", "%0p", "%0u",
            "%0x", "%0X", "%0.", "%0h", "%0l", "%0L", "%0t", "%0z");

    public void check(IASTTranslationUnit translationUnit) {
        // The line number is the key, so duplicates on one line collapse into one entry; the
        // stored function name is not used in the report.
        Map<Integer, String> line2Func = new HashMap<>();
        getLine2Func(translationUnit, line2Func);
        for (Map.Entry<Integer, String> entry : line2Func.entrySet()) {
            saveDefectInstance(entry.getKey(), this.getFixerInfo().getDescription());
        }
    }

    private void getLine2Func(IASTNode parent, Map<Integer, String> line2Func) {
        // Recursion passes through all other nodes and stops at each function definition, whose
        // body is scanned instead of its children. Statements nested in blocks, loops or
        // conditions inside that body are not examined.
        if (parent instanceof IASTFunctionDefinition) {
            IASTStatement funcBody = ((IASTFunctionDefinition) parent).getBody();
            if (!(funcBody instanceof IASTCompoundStatement)) return;
            IASTCompoundStatement body = (IASTCompoundStatement) funcBody;
            for (IASTStatement statement : body.getStatements()) {
                if (statement instanceof IASTExpressionStatement) {
                    IASTExpression expression = ((IASTExpressionStatement) statement).getExpression();
                    if (!(expression instanceof IASTFunctionCallExpression)) continue;
                    IASTFunctionCallExpression exp = (IASTFunctionCallExpression) expression;
                    IASTInitializerClause[] parameters = exp.getArguments();
                    // Uses the callee's raw source text with a substring test, so names such as
                    // sprintf, fprintf and snprintf also qualify.
                    String funName = exp.getFunctionNameExpression().getRawSignature();
                    if (funName.contains("printf")) {
                        boolean flagStringWithoutFieldWidth = false;
                        Integer line = exp.getFileLocation().getStartingLineNumber();
                        for (IASTInitializerClause parameter : parameters) {
                            if (parameter instanceof IASTExpression) {
                                IASTExpression paraExpression = (IASTExpression) parameter;
                                String paraExpressionStr = paraExpression.getRawSignature();
                                // Only arguments whose raw text contains a double quote are
                                // scanned; a format string passed through a variable is never
                                // seen.
                                if (paraExpressionStr.contains("\"")) {
                                    for (String formatOperator : formatOperators) {
                                        if (paraExpressionStr.contains(formatOperator)) {
                                            flagStringWithoutFieldWidth = true;
                                            break;
                                        }
                                    }
                                    // Updated for every quoted argument, whether or not it
                                    // matched, so a call that spans lines is reported at the line
                                    // of its last quoted argument.
                                    line = paraExpression.getFileLocation().getStartingLineNumber();
                                }
                            }
                        }
                        if (flagStringWithoutFieldWidth) {
                            line2Func.put(line, funName);
                        }
                    }
                }
            }
        } else {
            for (IASTNode node : parent.getChildren()) {
                getLine2Func(node, line2Func);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FIELD_WIDTH_FOR_FLAG_STRING;
            //todo 此处要改为具体的描述
            info.description = "";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
