/*
 * Flags each source line that mentions offsetof, working on text lines instead of AST nodes.
 * detectDefectsForFileModel passes both the AST and the raw file content to check. check gets the
 * lines from CxxCodeUtils.removeComment and saves one defect per matching line, after which the
 * inherited defect list is returned.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class OffsetofShallNotBeUsedChecker extends CxxGenericDefectFixer {
    /**
     * Whole-word match: "offsetof(" hits, but "my_offsetof" does not, since an underscore is a
     * word character.
     */
    private static Pattern errnoPattern = Pattern.compile("\\boffsetof\\b");
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        check(fileModel.getAstTranlationUnit(), fileModel.getFileContent());
        return getCurrentFileDefectInstances();
    }

    private void check(IASTTranslationUnit translationUnit, String code) {
        // The result is treated as one string per source line, in source order.
        String[] codes = CxxCodeUtils.removeComment(code, translationUnit, "");
        for (int i = 0; i < codes.length; i++) {
            // find stops at the first hit, so a line mentioning offsetof twice yields a single
            // defect.
            if (errnoPattern.matcher(codes[i]).find()) {
                int startLine = i + 1;
                String defectMsg = "The macro offsetof, in library <stddef.h>, shall not be used.";
                saveDefectInstance(startLine, defectMsg);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_OFFSETOF_SHALL_NOT_BE_USED;
            fixerInfo.description = "The macro offsetof, in library <stddef.h>, shall not be used.";
        }
        return fixerInfo;
    }
}
