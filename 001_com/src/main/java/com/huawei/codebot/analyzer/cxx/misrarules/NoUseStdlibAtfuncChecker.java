/*
 * Flags calls to atof, atoi and atol anywhere in a C/C++ translation unit.
 * detectDefectsForFileModel hands the AST to check, whose anonymous visitor inspects every
 * expression and saves a defect at the starting line of each matching call. The inherited per-file
 * defect list is then returned, and getFixerInfo lazily supplies the rule type and description.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class NoUseStdlibAtfuncChecker extends CxxGenericDefectFixer {
    /**
     * Each name must stand as a whole word: "atoi" and "std::atoi" match, while "my_atoi" or
     * "atoi2" do not, because underscores and digits are word characters.
     */
    private static Pattern funcPattern = Pattern.compile("\\batof\\b|\\batoi\\b|\\batol\\b");
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        check(fileModel.getAstTranlationUnit());

        return getCurrentFileDefectInstances();
    }


    private void check(IASTTranslationUnit translationUnit) {
        translationUnit.accept(new ASTVisitor() {
            {
                // Without this flag the visitor's expression callback below is never invoked.
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof IASTFunctionCallExpression) {
                    IASTFunctionCallExpression functionCallExpression = (IASTFunctionCallExpression) expression;
                    // This is the callee as spelled in the source, so a call is matched only by
                    // that text, for example "atoi" or "std::atoi".
                    String funcName = functionCallExpression.getFunctionNameExpression().getRawSignature();
                    if (funcPattern.matcher(funcName).find()) {
                        int startLine = functionCallExpression.getFileLocation().getStartingLineNumber();
                        String defectMsg = "The library functions atof, atoi and atol from library <stdlib.h> shall not be used.";
                        saveDefectInstance(startLine, defectMsg);
                    }
                }

                // Returns the visitor's default, which continues the walk, so a call nested in
                // another call's arguments is also checked.
                return super.visit(expression);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_NO_USE_STDLIB_ATFUNC;
            fixerInfo.description = "The library functions atof, atoi and atol from library <stdlib.h> shall not be used.";
        }
        return fixerInfo;
    }
}
