/*
 * Checks that test-process functions contain a framework assertion that can actually run. For each
 * function, the trimmed source line at its start is tested against the configured test-function
 * names, whose default is "process". In matching functions, each later line up to the end line is
 * tested for a configured assertion. A function with no assertion gets a defect at its start line.
 * Each assertion is also traced back to see whether a return statement comes before it without an
 * intervening brace; if so, a defect is reported at the assertion line.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.FunctionInfo;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.List;
import java.util.NavigableSet;

/**
 * 测试过程函数调用断言方法使用测试代码框架自带的断言方法。
 **/
public class CppTestCaseAssetCallCheck extends CxxGenericDefectFixer {
    /**
     * Both options are read once at class load from this rule's options, with these values as
     * defaults.
     */
    private static final String ASSERT_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_CALL_ASSERT_CHECK.name(),
                    "assertFunc", "ASSERT_TRUE;ASSERT_FALSE;ASSERT_EQ;ASSERT_NE;ASSERT_LT;"
                    + "ASSERT_LE;ASSERT_GT;ASSERT_GE;ASSERT_STREQ;ASSERT_STRNE;ASSERT_STRCASEEQ;"
                    + "ASSERT_STRCASENE");

    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_CALL_ASSERT_CHECK.name(),
                    "doTestFunc", "process");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }

        checker(fileModel);

        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> funcInfoSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        if (CollectionUtils.isEmpty(funcInfoSet)) {
            return;
        }

        List<String> lineCodes = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo : funcInfoSet) {
            int startLine = functionInfo.getStartLine();
            int endLine = functionInfo.getEndLine();

            // Function lines are 1-based, so the declaration sits at list index startLine - 1.
            String funcDeclare = lineCodes.get(startLine - 1).trim();
            if (TestCaseCheckUtil.isTestProcessFunc(funcDeclare, DO_TEST_FUNC_CONFIG)) {
                checkTestProcessFunc(startLine, endLine, lineCodes);
            }
        }
    }

    private void checkTestProcessFunc(int startLine, int endLine, List<String> lineCodes) {
        boolean hasAssert = false;
        // Starts one line past the declaration. idx is 1-based, hence the idx - 1 used to read the
        // list.
        for (int idx = startLine + 1; idx <= endLine; ++idx) {
            String line = lineCodes.get(idx - 1).trim();

            if (TestCaseCheckUtil.isAssertFunction(line, ASSERT_FUNC_CONFIG)) {
                checkReturn(startLine, idx, lineCodes);
                hasAssert = true;
            }
        }

        if (!hasAssert) {
            // 函数中无断言函数
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    private void checkReturn(int startLine, int curLine, List<String> lineCodes) {
        for (int idx = curLine - 1; idx > startLine; --idx) {
            String line = lineCodes.get(idx - 1).trim();
            if (line.endsWith("}") || line.endsWith("{")) {
                break;
            }

            // The word boundary matches "return;" and "return x;" but not "return_value = 1;".
            if (line.matches("return\\b.*")) {
                // 断言前已有return，断言无效
                saveDefectInstance(curLine, getFixerInfo().description);
                // Reports at most one defect per assertion.
                return;
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_CALL_ASSERT_CHECK;
            info.description = "TRUST.2.5:Assertion method using the test code framework built-in.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
