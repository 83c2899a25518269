/*
 * Reports every line of the file, outside comments, that contains a trigraph sequence. check
 * removes comments from the file text through CxxCodeUtils.removeComment, treats each returned
 * entry as one source line, and tests it against each of the nine sequences.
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

public class TrigraphSequenceChecker extends CxxGenericDefectFixer {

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
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(final CxxFileModel fileModel) {
        String codeStr = fileModel.getFileContent();
        String[] codeList = CxxCodeUtils.removeComment(codeStr, fileModel.getAstTranlationUnit(), "");
        final Integer codeSize = codeList.length;
        for (int i = 0; i < codeSize; i++) {
            String lineCode = codeList[i];
            // Trimming does not change whether a sequence is contained; it only drops surrounding
            // whitespace.
            String lineCodeTrim = lineCode.trim();
            // Each sequence kind is tested separately, so a line with "??=" and "??(" gets two
            // reports at the same line, while a repeated kind counts once.
            for (String keyword : TRIGRAPH_SEQUENCES) {
                if (lineCodeTrim.contains(keyword)) {
                    saveDefectInstance(i + 1, getFixerInfo().description);
                }
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TRIGRAPH_SEQUENCE_DETECTED;
            info.description = "trigraph sequence (??character) detected.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
