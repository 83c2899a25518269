/*
 * Reports each line of a .c file that names a '.xlsx' or '.xls' file outside every comment, using
 * TRUST.5.8 as the message. detectDefectsForFileModel filters by file type. checkStorage builds
 * the comment line ranges once and scans the raw source lines with containsTargetSuffix.
 * lineIsComment records a defect for each hit that no comment range covers.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.constant.CharacterConstant;
import com.huawei.codebot.analyzer.cxx.testcase.constant.TestCaseCodeSpecificationConstant;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

public class TestCaseStorageCheck extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }

        checkStorage(fileModel);

        return getCurrentFileDefectInstances();
    }

    private void checkStorage(CxxFileModel fileModel) {
        // Built once per file so every scanned line is tested against the same comment ranges.
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);

        List<String> lineCodes = fileModel.getOriginalFileLines();

        // List indices are 0-based while parser line numbers are 1-based, hence i + 1 below.
        for (int i = 0, size = lineCodes.size(); i < size; i++) {
            String lineCode = lineCodes.get(i);
            boolean exists = TestCaseCheckUtil.containsTargetSuffix(lineCode, CharacterConstant.STORAGE_SUFFIX);
            // A line naming several such files still yields one defect, since the suffix test
            // returns a single boolean.
            if (exists) {
                // 判断该行是否位于注释中
                lineIsComment(i + 1, commentLineMap);
            }
        }
    }

    /**
     * Returns nothing despite the name; it saves the defect itself when the line lies outside all
     * comment ranges.
     */
    private void lineIsComment(int current, Map<Integer, Integer> commentLineMap) {
        boolean isComment = TestCaseCheckUtil.isComment(current, commentLineMap);
        if (!isComment) {
            saveDefectInstance(current, this.getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and kept in the inherited fixerInfo field; its description is
        // the message for every defect saved here.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            this.fixerInfo.type = DefectFixerType4C.C_RULE_ID_TC_STORAGE_CHECK;
            this.fixerInfo.description = TestCaseCodeSpecificationConstant.TRUST_5_8;
        }
        return fixerInfo;
    }
}
