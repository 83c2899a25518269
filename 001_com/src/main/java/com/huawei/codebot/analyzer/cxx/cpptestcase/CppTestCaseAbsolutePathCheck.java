/*
 * Flags C++ test-case files that write absolute paths in literals. Once the file-type check
 * passes, an anonymous AST visitor walks every expression of the translation unit. For each
 * literal expression whose raw source text TestCaseCheckUtil.hasAbsolutePath accepts, it records a
 * defect at the literal's starting line with the rule description. Defects accumulate in the
 * inherited current-file list, which is returned whether or not the scan ran.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLiteralExpression;

/**
 * Do not use absolute paths directly.
 **/
public class CppTestCaseAbsolutePathCheck extends CxxGenericDefectFixer {
    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on the first call and cached in the inherited field, so later calls return
        // the same instance.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_ABSOLUTE_PATH_CHECK;
            info.description = "TRUST.5.10:Do not use absolute paths directly.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            // Files that CppTestCaseUtil rejects get the list back without being scanned.
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel model) {
        model.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Instance initializer; without this flag the expression callback below is never
                // invoked.
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof CPPASTLiteralExpression) {
                    String expStr = expression.getRawSignature();
                    if (TestCaseCheckUtil.hasAbsolutePath(expStr)) {
                        saveDefectInstance(expression.getFileLocation()
                                .getStartingLineNumber(),
                                getFixerInfo().description);
                    }
                }
                return super.visit(expression);
            }
        });
    }
}
