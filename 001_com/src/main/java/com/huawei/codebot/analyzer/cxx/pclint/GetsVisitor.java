/*
 * Flags calls to gets that stand alone as expression statements. The tree walker visits every
 * statement and keeps only expression statements whose whole expression is a function call. It
 * compares the callee's raw source text with the banned-name list and records a defect at the
 * call's starting line.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

/**
 * 项目中禁止使用不安全函数"gets"，请使用安全函数fgets
 */
public class GetsVisitor extends CxxGenericDefectFixer {
    /**
     * Entries are compared with the callee's exact source text, so a differently spelled callee
     * such as ::gets or (gets) does not match.
     */
    private final List<String> unsecuredFunctionNames = Arrays.asList("gets");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                if (!(statement instanceof IASTExpressionStatement)) {
                    return PROCESS_CONTINUE;
                }

                IASTExpression expression = ((IASTExpressionStatement) statement).getExpression();
                // A call nested in a larger expression, such as p = gets(buf), fails this test. A
                // call in a condition, such as if (gets(buf)), is not an expression statement.
                // Neither is reported.
                if (!(expression instanceof IASTFunctionCallExpression)) {
                    return PROCESS_CONTINUE;
                }

                String functionName = ((IASTFunctionCallExpression) expression)
                        .getFunctionNameExpression().getRawSignature();
                if (unsecuredFunctionNames.contains(functionName)) {
                    saveDefectInstance(expression.getFileLocation().getStartingLineNumber(),
                            getFixerInfo().getDescription());
                }

                // The walk descends into children whether or not a defect was recorded.
                return PROCESS_CONTINUE;
            }
        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_GETS;
            fixerInfo.description = "some function is considered dangerous, like get.";
        }

        return fixerInfo;
    }
}
