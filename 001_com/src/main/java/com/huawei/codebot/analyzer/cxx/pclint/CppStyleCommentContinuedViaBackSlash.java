/*
 * Reports line comments whose first line ends with a backslash, which makes the next source line
 * part of the comment. Every non-block comment in the translation unit is examined once. At most
 * one defect is saved per comment, at its starting line, with the fixer description as the
 * message.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * //comments continued via back-slash
 */
public class CppStyleCommentContinuedViaBackSlash extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        for (IASTComment comment : comments) {
            if (!comment.isBlockComment()) {
                String commentStr = comment.getRawSignature();
                String[] subCommentStrs = commentStr.split("(\r\n|\n|\r)");
                // Only the text before the first line break is checked, and trim lets trailing
                // spaces follow the backslash, so a comment reading `// dir \  ` is reported.
                if (subCommentStrs[0].trim().endsWith("\\")) {
                    saveDefectInstance(
                            comment.getFileLocation().getStartingLineNumber(),
                            this.getFixerInfo().description);
                }
            }
        }
        // Returns the defects saved during this call for the current file.
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PCLINT_CPP_STYLE_COMMENT_CONTINUED_VIA_BACK_SLASH;
            info.description = "// comment continued via back-slash.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
