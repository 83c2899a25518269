/*
 * Reports the first line in a file where #else or #endif is followed by anything other than a
 * comment. check gets the file's lines, with block comments removed, from CxxCodeUtils. For each
 * trimmed line, keywordIndex returns the length of the directive that starts it, or -1. The text
 * left after that directive decides whether a defect is saved.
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

/**
 * Analyzer for RULE "#else" or "#endif" should not be followed by extra token(s).
 * Lines starting with "#elseif" are ignored.
 */
public class StringFollowingPreprocessorChecker extends CxxGenericDefectFixer {
    /**
     * Commented-out forms are listed too, so "//#endif FOO" is also treated as a directive line.
     */
    private static final List<String> STRING_LIST = Arrays.asList("#else", "//#else", "#endif", "//#endif");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        String[] codeList = CxxCodeUtils
                .removeBlockComment(fileModel.getOriginalFileContent(), fileModel.getAstTranlationUnit(), ":");

        Integer codeSize = codeList.length;

        // The scan stops at the first offending line, so a file yields at most one defect. It is
        // placed at line i + 1, because lines are counted from 1.
        for (int i = 0; i < codeSize; i++) {
            String lineCode = codeList[i];
            String lineCodeTrim = lineCode.trim(); // when CxxCodeUtils.removeBlockComment within space
            int index = keywordIndex(lineCodeTrim);
            if (index > 0) {
                // For example, "#endif FOO" has index 6 and leaves "FOO", which is reported.
                // "#endif // FOO" leaves a comment and is skipped.
                String follwingString = lineCodeTrim.substring(index).trim();
                if (follwingString.isEmpty()) {
                    continue;
                }
                if (follwingString.startsWith("//") || follwingString.startsWith("/*")) {
                    continue;
                }
                saveDefectInstance(i + 1, this.getFixerInfo().description);
                break;
            }
        }
    }

    private int keywordIndex(String line) {
        // #elseif is excluded first, because it also starts with #else and would otherwise match
        // that keyword.
        if (line.startsWith("#elseif") || line.startsWith("//#elseif")) {
            return -1;
        }
        for (String keyword : STRING_LIST) {
            if (line.startsWith(keyword)) {
                return keyword.length();
            }
        }
        return -1;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_STRING_FOLLOWING_PREPROCESSOR;
            info.description = "extra tokens at end of #endif/#else directive.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
