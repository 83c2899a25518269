/*
 * Scans every comment in the translation unit and reports each comment line that contains any of
 * nine trigraph sequences. Comments that CxxCodeUtils.isPrecompileComment accepts are skipped. A
 * multi-line comment is split into its physical lines, so each report lands on the line where the
 * sequence appears.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * trigraph in comment
 */
public class TrigraphInComment extends CxxGenericDefectFixer {

    /**
     * The nine sequences of two question marks plus one character; any of them in a comment line
     * triggers a report.
     */
    private static final List<String> TRIGRAPH_SEQUENCES = Arrays.asList(
            "??=",
            "??/",
            "??'",
            "??!",
            "??-",
            "??(",
            "??)",
            "??<",
            "??>");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        final IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();

        for (IASTComment comment : comments) {
            String commentStr = comment.getRawSignature();
            if (CxxCodeUtils.isPrecompileComment(commentStr)) {
                continue;
            }

            int startLineNumber = comment.getFileLocation().getStartingLineNumber();
            String[] subCommentStrs = commentStr.split("\r\n|\n|\r");
            for (int i = 0; i < subCommentStrs.length; i++) {
                if (containsTrigraph(subCommentStrs[i])) {
                    saveDefectInstance(startLineNumber + i, getFixerInfo().description);
                }
            }
        }

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and cached.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PCLINT_TRIGRAPH_IN_COMMENT;
            info.description = "trigraph in comment";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Returns at the first sequence found, so a line with several trigraphs gives one report.
     */
    private boolean containsTrigraph(final String str) {
        for (final String s : TRIGRAPH_SEQUENCES) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }
}
