/*
 * For each test-body function that spans more than one line, reports the function's start line
 * when none of its non-comment lines contains a configured log function name. Log names come from
 * the "logFunc" option, whose default is empty. Matching is plain substring search over the raw
 * lines, and it stops at the first hit. The function set comes from
 * TestCaseCheckUtil.getFunctionSet, not from the CppTestCaseUtil version the sibling checks use.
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
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

/**
 * Logs should be graded and used correctly
 */
public class CppTestCaseLogFuncCheck extends CxxGenericDefectFixer {
    private static final String LOG_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.CPP_RULE_ID_TC_LOG_FUNCTION_CHECK.name(),
            "logFunc", "");
    /**
     * Test-body function names; the default is "process".
     */
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.CPP_RULE_ID_TC_LOG_FUNCTION_CHECK.name(),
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
        Map<Integer, Integer> commentMap = TestCaseCheckUtil.getCommentMap(fileModel);
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        List<String> codeLines = fileModel.getOriginalFileLines();
        Set<String> testProcessFunction = TestCaseCheckUtil.getTestProcessFunc(DO_TEST_FUNC_CONFIG);
        Set<String> logFunctions = TestCaseCheckUtil.getLogFunc(LOG_FUNC_CONFIG);
        // When the set built from the log option is empty, the method returns before any function
        // is scanned, so this rule saves nothing.
        if (CollectionUtils.isEmpty(logFunctions)) {
            return;
        }
        for (FunctionInfo functionInfo : functionSet) {
            checkFuncLogLevel(functionInfo, codeLines, commentMap, testProcessFunction, logFunctions);
        }
    }

    private void checkFuncLogLevel(FunctionInfo functionInfo, List<String> codeLines,
                                   Map<Integer, Integer> commentMap, Set<String> testProcessFunction,
                                   Set<String> logFunctions) {
        String name = functionInfo.getFuncName();
        // Names are compared by the segment after the last "::", so "Suite::process" is checked as
        // "process".
        if (name.contains("::")) {
            name = name.substring(name.lastIndexOf("::") + 2);
        }
        if (!testProcessFunction.contains(name)) {
            return;
        }
        int startLine = functionInfo.getStartLine();
        int endLine = functionInfo.getEndLine();
        // A function whose start and end lines coincide is skipped.
        if (startLine == endLine) {
            return;
        }
        boolean hasLog = false;
        // Scans 1-based lines startLine to endLine, signature included, and skips comment lines.
        // The first line that contains any configured name ends the scan. A substring is enough,
        // so "LOG_INFO" also matches inside "MY_LOG_INFO_EX".
        for (int i = startLine - 1; i < endLine; i++) {
            if (TestCaseCheckUtil.isComment(i + 1, commentMap)) {
                continue;
            }
            String code = codeLines.get(i);
            boolean hasLogFunc = logFunctions.stream().anyMatch(code::contains);
            if (hasLogFunc) {
                hasLog = true;
                break;
            }
        }
        // At most one defect per function, placed on its start line.
        if (!hasLog) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_LOG_FUNCTION_CHECK;
            info.description = "TRUST.2.10:Logs should be graded and used correctly";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
