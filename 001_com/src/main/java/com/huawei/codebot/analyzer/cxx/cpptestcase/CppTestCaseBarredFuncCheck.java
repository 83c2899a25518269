/*
 * Flags source lines that use a configured barred function outside comments. Every original line
 * is tested against each entry from the barredFunction option, whose default is "system(". Each
 * hit is looked up in the comment map from TestCaseCheckUtil.getCommentMap, and lines not reported
 * as comments are saved as defects with the rule description.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

/**
 * 进行跨不同操作系统平台的可移植性使用库时，优先选用跨不同操作系统平台的库函数。
 **/
public class CppTestCaseBarredFuncCheck extends CxxGenericDefectFixer {
    private static final String C_RULE_ID_TC_BARRED_FUNCTION_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_BARRED_FUNCTION_CHECK.name(),
                    "barredFunction", "system(");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        List<String> lineCodes = fileModel.getOriginalFileLines();
        List<String> barredFunctions = TestCaseCheckUtil.getFuncFromConfig(C_RULE_ID_TC_BARRED_FUNCTION_CONFIG);
        // The loop index is 0-based, so i + 1 converts it to the 1-based line number that the
        // comment map and defects use.
        int size = lineCodes.size();

        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);

        for (int i = 0; i < size; ++i) {
            String code = lineCodes.get(i);
            for (String barredFunc : barredFunctions) {
                if (TestCaseCheckUtil.containsTargetFunc(code, barredFunc)) {
                    // A line that contains several barred entries is checked once for each
                    // matching entry.
                    checkIsComment(i + 1, commentLineMap);
                }
            }
        }
    }

    private void checkIsComment(int currentLine, Map<Integer, Integer> commentLineMap) {
        // A defect is saved only when isComment rejects the line for this map.
        if (!TestCaseCheckUtil.isComment(currentLine, commentLineMap)) {
            saveDefectInstance(currentLine, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_BARRED_FUNCTION_CHECK;
            info.description = "TRUST.5.9:Preferential use of libraries across operating systems platforms.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
