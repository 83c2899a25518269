package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * //comment contains C-comment
 */
public class CppCommentContainsCComment extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Only `//` comments are examined. Block comments are passed over.
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        for (IASTComment comment : comments) {
            if (!comment.isBlockComment()) {
                String commentStr = comment.getRawSignature();
                // Comments accepted by `CxxCodeUtils.isPrecompileComment` are not reported.
                if (CxxCodeUtils.isPrecompileComment(commentStr)){
                    continue;
                }
                int startLineNumber = comment.getFileLocation().getStartingLineNumber();
                // A line comment continued with a backslash spans several physical lines.
                // Splitting gives each line its own number. `\r\n` is listed first so a CRLF
                // counts as a single break.
                String[] subCommentStrs = commentStr.split("(\r\n|\n|\r)");
                for (int i = 0; i < subCommentStrs.length; i++) {
                    if (subCommentStrs[i].contains("/*")) {
                        saveDefectInstance(startLineNumber + i, this.getFixerInfo().description);
                    }
                }
            }
        }
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PCLINT_CPP_COMMENT_CONTAINS_C_COMMENT;
            info.description = "C++ comment contains C comment.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
