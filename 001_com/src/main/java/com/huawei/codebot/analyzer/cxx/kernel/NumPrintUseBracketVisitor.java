/*
 * Reports calls to print-like functions whose string-literal argument contains a parenthesised
 * integer conversion such as "(%d)". create walks every expression of the translation unit with a
 * CDT visitor. check filters each function call by its name against PRINT_FUNCTION, then scans the
 * call's string-literal arguments with NUMBER_IN_BRACKET. At most one defect is saved per call, at
 * the line of the first matching format string.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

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
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 打印数字时不要用括号把数字括起来，如 printk("value (%d)\n", v)
 */
public class NumPrintUseBracketVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(NumPrintUseBracketVisitor.class);

    /**
     * Print-like functions: printf family, printk, and the kernel's pr_xxx, dev_xxx and netdev_xxx
     * logging helpers.
     */
    private static final Pattern PRINT_FUNCTION = Pattern.compile(".*print.*|(pr|dev|netdev)_\\w+");

    /**
     * An integer conversion alone inside parentheses, e.g. "(%d)", "(%lu)", "(0x%08x)".
     */
    private static final Pattern NUMBER_IN_BRACKET =
            Pattern.compile("\\((0x)?%[-+ #0]*\\d*(\\.\\d+)?(hh|h|ll|l|z|j|t)?[diuxXo]\\)");

    private void create(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag the visitor never calls the expression callback below.
                this.shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof IASTFunctionCallExpression) {
                    NumPrintUseBracketVisitor.this.check((IASTFunctionCallExpression) expression);
                }
                // Traversal continues into children, so a print call nested inside another call's
                // arguments is checked too.
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void check(IASTFunctionCallExpression callExpression) {
        // The callee's source text is matched as a whole: "snprintf" and "printk" match through
        // ".*print.*", and "pr_info" and "dev_err" match the second alternative.
        String functionName = callExpression.getFunctionNameExpression().getRawSignature().trim();
        if (!PRINT_FUNCTION.matcher(functionName).matches()) {
            return;
        }
        // Only literal arguments are looked at; a format string held in a variable is not seen.
        for (IASTInitializerClause argument : callExpression.getArguments()) {
            // The raw text still carries its quotes, and find allows a match anywhere in it: "len
            // (%zu)\n" and "(0x%08x)" match, while "(%s)" and "%d" without parentheses do not.
            if (argument instanceof IASTLiteralExpression
                    && ((IASTLiteralExpression) argument).getKind() == IASTLiteralExpression.lk_string_literal
                    && NUMBER_IN_BRACKET.matcher(argument.getRawSignature()).find()) {
                // One defect per call, at the line of the format string.
                this.saveDefectInstance(argument.getFileLocation().getStartingLineNumber(),
                        this.getFixerInfo().getDescription());
                return;
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PRINT_NUMBER_DONT_USE_BRACKET;
            info.description = "kernel规范:打印数字时不要使用括号，如(%d)";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
