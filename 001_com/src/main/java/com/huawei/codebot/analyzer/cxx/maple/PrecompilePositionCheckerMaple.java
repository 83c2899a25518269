/*
 * Flags preprocessor directives that do not start in column one. detectDefectsForFileModel passes
 * the file text and AST to check, which strips block comments and tests each remaining line.
 */
package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maple check precompile directive position.
 */
public class PrecompilePositionCheckerMaple extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(PrecompilePositionCheckerMaple.class);

    private void check(String code, IASTTranslationUnit translationUnit) {
        // Block comments are stripped first, so lines inside them are not tested.
        String[] codeList = CxxCodeUtils.removeBlockComment(code, translationUnit, "");
        Integer codeSize = codeList.length;

        boolean isIfOrElse = false;
        for (int i = 0; i < codeSize; i++) {
            String lineCode = codeList[i];
            // Matches one or more leading whitespace characters, then a '#' followed by a
            // character other than '#'. '  #include' is reported, while '#include', '  ## x' and a
            // bare '  #' are not.
            if (lineCode.matches("\\s+#[^#].*")) {
                String defectMsg = getFixerInfo().getDescription();
                // The reported line number is the 0-based array index plus one.
                saveDefectInstance(i + 1, defectMsg);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PRECOMPILE_POS_MAPLE;
            info.description = "The number sign (#) must be placed at the beginning of a line.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
