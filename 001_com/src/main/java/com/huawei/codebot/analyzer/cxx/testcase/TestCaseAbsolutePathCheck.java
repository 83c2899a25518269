/*
 * Reports every line where a code string gathered by TestCaseCheckUtil.getVariablesAndParameters
 * from the translation unit (variable values and call arguments, each paired with its line number)
 * contains an absolute path. Files that fail checkFileType produce no new defects. Otherwise each
 * gathered map is scanned, and each matching entry saves one defect at its line with the rule
 * description.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * TC_ABSOLUTE_PATH ：不直接使用绝对路径检查
 *
 */
public class TestCaseAbsolutePathCheck extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Files that fail the type check return the defects already recorded for the current file,
        // with no scan.
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkAbsolutePath(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 绝对路径检测
     * 1：获取局部变量字符串数组(含函数调用)
     * 2：匹配出来字符串数组含有绝对路径就保存缺陷
     *
     * @param fileModel 文件model
     */

    private void checkAbsolutePath(CxxFileModel fileModel) {
        Set<Map<String, Integer>> variablesAndParameters = TestCaseCheckUtil
            .getVariablesAndParameters(fileModel.getAstTranlationUnit());
        // Each map in the set is handled on its own, so a line found in several maps can be
        // reported more than once.
        variablesAndParameters.forEach(this::checkHasAbsolutePath);
    }

    private void checkHasAbsolutePath(Map<String, Integer> variableMap) {
        if (variableMap.isEmpty()) {
            return;
        }

        variableMap.forEach((code, line) -> {
            // Null and empty code text are both skipped, because StringUtils.isEmpty treats them
            // alike.
            if (StringUtils.isEmpty(code)) {
                return;
            }

            if (TestCaseCheckUtil.hasAbsolutePath(code)) {
                saveDefectInstance(line, getFixerInfo().description);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        // FixerInfo is built once, on first use, and cached in the inherited field; later calls
        // reuse it.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_ABSOLUTE_PATH_CHECK;
            info.description = "TRUST.5.10:Do not use absolute paths directly.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
