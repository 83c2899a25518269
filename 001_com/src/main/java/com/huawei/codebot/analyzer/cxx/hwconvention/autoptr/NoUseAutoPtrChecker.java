/*
 * Reports each line of a C/C++ file whose comment-stripped text contains the substring auto_ptr.
 * The entry point strips comments with the help of the file's translation unit and scans the
 * resulting lines in order. It records one defect per matching line, using the rule description as
 * the message, and returns the defects gathered for the current file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.autoptr;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * 检查代码中是否使用auto_ptr（忽略注释）。
 *
 * */
public class NoUseAutoPtrChecker extends CxxGenericDefectFixer {
    /**
     *
     * @param fileModel CxxFileModel
     * @return List<DefectInstance> defectInstances
     * @throws CodeBotRuntimeException exception
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        visitExpression(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    /**
     * 去除注释后逐行查找auto_ptr
     *
     * @param fileCode       语句
     * @param rootTranslationUnit the translation unit node of the file
     */
    private void visitExpression(final String fileCode, IASTTranslationUnit rootTranslationUnit) {
        // The returned array is walked by index, and index plus one is saved as the line number,
        // so each array position is treated as a 1-based source line.
        String[] fileCodes = CxxCodeUtils.removeComment(fileCode, rootTranslationUnit, "");
        for (int i = 0; i < fileCodes.length; i++) {
            // This is a plain substring test: any identifier containing auto_ptr also matches, and
            // a line with several occurrences still yields a single defect.
            if (fileCodes[i].contains("auto_ptr")) {
                saveDefectInstance(i + 1, this.getFixerInfo().getDescription());
            }
        }
    }

    /**
     * '{@inheritDoc}'.
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused afterwards; its description doubles as the message of
        // every saved defect.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_AUTO_PTR;
            fixerInfo.description = "Do not use auto_ptr.";
        }
        return fixerInfo;
    }
}
