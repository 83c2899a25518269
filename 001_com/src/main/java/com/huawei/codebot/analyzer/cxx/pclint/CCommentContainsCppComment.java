/*
 * Reports every line of a block comment that contains the sequence //, such as commented-out C++
 * code. Comments come from the parsed translation unit, and each defect's line is the comment's
 * start line plus that line's offset inside the comment.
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

public class CCommentContainsCppComment extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {

        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        for (IASTComment comment : comments) {
            // Only block comments are examined; line comments are passed over.
            if (!comment.isBlockComment()) {
                continue;
            }
            String commentStr = comment.getRawSignature();
            int startLineNumber = comment.getFileLocation().getStartingLineNumber();
            String[] subCommentStrs = commentStr.split("\r\n|\r|\n");
            for (int i = 0 ; i < subCommentStrs.length ; i++) {
                if (subCommentStrs[i].contains("//")) {
                    saveDefectInstance(startLineNumber + i, getFixerInfo().description);
                }
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PCLINT_C_COMMENT_CONTAINS_CPP_COMMENT;
            info.description = "C comment contains C++ comment";
            fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
