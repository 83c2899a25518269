/*
 * Checks that the do-test function of a test-case file calls at least one configured assertion
 * function, and that no return statement sits just before an assertion in the same block. The file
 * must pass the file-type check and be recognised as a test case by isTestCase, using the
 * configured pre, do and clean function names and the allFileIsTestCase option. Functions are
 * visited in the function set's order. Only the first one whose trimmed declaration line is
 * recognised as the do-test function is examined, line by line from the original source text.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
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
 * TC_CALL_ASSERT ：检查断言格式
 *
 */
public class TestCaseAssetCallCheck extends CxxGenericDefectFixer {
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK.name(), "preTestFunc", "tc_pre_test");

    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK.name(), "doTestFunc", "tc_do_test");

    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK.name(), "cleanTestFunc", "tc_post_test");

    private static final String ASSERT_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK.name(), "assertFunc", "rt_exit;rt_err");

    /**
     * This flag is passed to isTestCase as a string, with "false" as its default.
     */
    private static final String CHECK_ALL_FILE =
        CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK.name(), "allFileIsTestCase", "false");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkAssetCall(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查断言格式
     * 1：断言函数是使用测试代码框架内置的断言函数。
     * 2：符合规范不产生缺陷
     * 3：不规范，产生缺陷
     * 检查标准
     * 找到DoTest代码，检查代码如下
     * 不存在assert断言产生缺陷
     * 断言前（同一代码块内）存在return产生缺陷
     *
     * @param fileModel 文件model
     */
    private void checkAssetCall(CxxFileModel fileModel) {
        if (!TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG,
            CHECK_ALL_FILE)) {
            return;
        }
        NavigableSet<FunctionInfo> funcInfoSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        if (CollectionUtils.isEmpty(funcInfoSet)) {
            return;
        }
        List<String> lineCodes = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo : funcInfoSet) {
            int startLine = functionInfo.getStartLine();
            int endLine = functionInfo.getEndLine();
            // Start and end lines are 1-based, while the list of original lines is 0-based, hence
            // the minus one.
            String funcDeclare = lineCodes.get(startLine - 1);
            funcDeclare = funcDeclare.trim();

            if (TestCaseCheckUtil.isTestProcessFunc(funcDeclare, DO_TEST_FUNC_CONFIG)) {
                checkTestProcessFunc(startLine, endLine, lineCodes);
                // Once a do-test function has been checked, any later functions are ignored.
                break;
            }
        }
    }

    private void checkTestProcessFunc(int startLine, int endLine, List<String> lineCodes) {
        boolean hasAssert = false;
        // The declaration line itself is skipped. The scan covers startLine + 1 through endLine
        // inclusive, and each index is still shifted by one into the 0-based list.
        for (int idx = startLine + 1; idx <= endLine; idx++) {
            String line = lineCodes.get(idx - 1);
            line = line.trim();
            if (TestCaseCheckUtil.isAssertFunction(line, ASSERT_FUNC_CONFIG)) {
                // Each assertion line is checked separately for a return above it, so one function
                // can yield several defects, one per such assertion.
                checkReturn(startLine, idx, lineCodes);
                hasAssert = true;
            }
        }
        // A do-test function with no assertion line at all is reported once, at its start line.
        if (!hasAssert) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    private void checkReturn(int startLine, int curLine, List<String> lineCodes) {
        // Walks upward from the line above the assertion. It stops before reaching the declaration
        // line, or at the first line ending in a brace, which marks the edge of the current block.
        for (int idx = curLine - 1; idx > startLine; idx--) {
            String line = lineCodes.get(idx - 1);
            line = line.trim();
            if (line.endsWith("}") || line.endsWith("{")) {
                break;
            }
            // The word boundary lets "return;" and "return ret;" match but not an identifier such
            // as "returnCode = 1;". Example: "ret = f();", then "return ret;", then an assertion
            // on the next line gives a defect at the assertion line.
            if (line.matches("return\\b.*")) {
                saveDefectInstance(curLine, getFixerInfo().description);
                return;
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_CALL_ASSERT_CHECK;
            info.description = "TRUST.2.5:Assertion method using the test code framework built-in.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
