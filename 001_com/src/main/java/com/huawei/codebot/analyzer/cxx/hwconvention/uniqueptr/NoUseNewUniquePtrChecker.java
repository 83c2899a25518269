/*
 * Flags C++ lines that construct a unique_ptr directly from a new expression. check stores the
 * file model and passes the file text and AST to visitExpression. That method scans the
 * comment-stripped lines with plain substring tests and saves at most one defect per line, placed
 * at the unique_ptr keyword.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.uniqueptr;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class NoUseNewUniquePtrChecker extends CxxGenericDefectFixer {

    private CxxFileModel cxxFileModel;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        cxxFileModel = fileModel;
        visitExpression(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    /**
     * Reports lines (comments removed) that build a unique_ptr from a "new" expression.
     */
    private void visitExpression(String fileCode, IASTTranslationUnit rootNode) {
        // Comments are stripped first so that text inside a comment mentioning unique_ptr and new
        // is not reported.
        String[] codes = CxxCodeUtils.removeComment(fileCode, rootNode, "");
        for (int lineIndex = 0; lineIndex < codes.length; lineIndex++) {
            // Both tests are textual and limited to one line: "std::unique_ptr<Foo> p(new Foo);"
            // matches, while a new placed on the next line or written as "( new" does not.
            if (codes[lineIndex].contains("unique_ptr") && codes[lineIndex].contains("(new ")) {
                // The file model and the defect use 1-based line numbers, hence lineIndex + 1.
                int column = cxxFileModel.getRColumnOfKeyWord(lineIndex + 1, "unique_ptr");
                saveDefectInstance(lineIndex + 1, column, getFixerInfo().getDescription());
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_NEW_UNIQUE_PTR;
            info.description = "Use std::make_unique instead of new to create a unique_ptr.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
