/*
 * Walks every expression in the CDT AST and checks each C++ literal, numbers and characters
 * included. The source text of the literal is taken with escaped newlines, tabs, carriage returns
 * and quotes removed. If CppTestCaseUtil.hasPathConnector then reports a path separator in that
 * text, the literal's starting line is saved as a defect.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLiteralExpression;

public class CppTestCasePathConnectorCheck extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkerPath(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkerPath(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag, CDT never calls visit(IASTExpression).
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof CPPASTLiteralExpression) {
                    String rawSignature = expression.getRawSignature();
                    int startingLineNumber = expression.getFileLocation().getStartingLineNumber();
                    // Escaped newlines, tabs, carriage returns and escaped quotes are removed first
                    // so their backslashes are not read as path separators; the source text
                    // "done\n" is checked as "done".
                    String result = rawSignature.replace("\\n", "").replace("\\t", "").replace("\\r", "")
                            .replace("\\\"", "");
                    // An escaped backslash, written as two backslashes, is not stripped, so
                    // hasPathConnector still sees it.
                    if (CppTestCaseUtil.hasPathConnector(result)) {
                        saveDefectInstance(startingLineNumber, getFixerInfo().description);
                    }
                }
                // super.visit returns PROCESS_CONTINUE, so nested expressions are visited too,
                // such as literals passed as call arguments.
                return super.visit(expression);
            }
        });
    }


    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_PATH_CONNECTOR_CHECK;
            info.description = "TRUST.5.11:Use the standard library to combine file paths. " +
                    "Do not use character string concatenation or explicit path separators (/),\\).";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
