package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTComment;

public class OnlyBlockCommentsChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        for (IASTComment comment : comments) {
            // isBlockComment is false for line comments, so each one is reported separately,
            // including several on consecutive lines.
            if (!comment.isBlockComment()) {
                int startLine = comment.getFileLocation().getStartingLineNumber();
                String defectMsg = "Source code shall only use /* … */ style comments";
                saveDefectInstance(startLine, defectMsg);
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {

    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_ONLY_BLOCK_COMMENT;
            fixerInfo.description = "Source code shall only use /* … */ style comments";
        }
        return fixerInfo;
    }
}
