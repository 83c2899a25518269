/*
 * Flags uncommented lines of a test-case file that contain one of the suffixes in
 * CharacterConstant.STORAGE_SUFFIX. checkerStorage scans every original line of the file, and
 * lineIsComment saves a defect for a line with a suffix unless the comment map marks that line.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.constant.CharacterConstant;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

/**
 * 规则描述：TRUST.5.8 不要使用特定于操作系统的存储媒体来存放信息
 * 检查未被注释的代码行中是否包含特定存储格式的后缀
 *
 */
public class CppTestCaseStorageCheck extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Files rejected by the type check are not scanned; the inherited current-file defect list
        // is returned.
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkerStorage(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查函数
     *
     * @param fileModel
     */
    private void checkerStorage(CxxFileModel fileModel) {
        List<String> lineCodes = fileModel.getOriginalFileLines();
        int size = lineCodes.size();
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        for (int i = 0; i < size; i++) {
            String lineCode = lineCodes.get(i);
            if (TestCaseCheckUtil.containsTargetSuffix(lineCode, CharacterConstant.STORAGE_SUFFIX)) {
                lineIsComment(i + 1, commentLineMap);
            }
        }
    }

    /**
     * 判断当前行是否为注释
     *
     * @param current
     * @param commentLineMap
     */
    private void lineIsComment(int current, Map<Integer, Integer> commentLineMap) {
        // The comment test runs only for lines that already contain a suffix, and each such
        // uncommented line gives its own defect.
        if (!TestCaseCheckUtil.isComment(current, commentLineMap)) {
            saveDefectInstance(current, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and cached; the description is the message saved with each defect.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_TC_STORAGE_CHECK;
            fixerInfo.description
                    = "TRUST.5.8:Do not use storage media specific to the operating system to store information.";
        }
        return fixerInfo;
    }
}
