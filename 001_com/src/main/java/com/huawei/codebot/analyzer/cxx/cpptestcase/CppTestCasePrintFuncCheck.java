/*
 * Flags each line containing a printf( call inside the configured test-process functions of a
 * test-case file. checker gathers all functions, the file's lines and its comment map, then hands
 * each function to checkPrint. checkPrint keeps only functions whose short name is in the process
 * set, walks their lines and saves one defect for each uncommented matching line.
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

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

/**
 * 规则描述：TRUST.2.9 定位信息不能只打印到控制台，必须使用存储媒体记录
 * 1.获取函数集合
 * 2.判断测试过程函数中是否使用printf打印
 *
 */
public class CppTestCasePrintFuncCheck extends CxxGenericDefectFixer {

    private static final String DO_TEST_FUNC_CONFIG =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_PRINT_FUNCTION_CHECK.name(),
                    "doTestFunc", "process");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // A file that fails the type check is not scanned, and only the inherited defect list is
        // returned.
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查函数
     *
     * @param fileModel
     */
    private void checker(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        List<String> codeLines = fileModel.getOriginalFileLines();
        Set<String> testProcessFunction = TestCaseCheckUtil.getTestProcessFunc(DO_TEST_FUNC_CONFIG);
        // The comment map is built once per file and reused for every function's line checks.
        Map<Integer, Integer> commentMap = TestCaseCheckUtil.getCommentMap(fileModel);
        for (FunctionInfo functionInfo : functionSet) {
            checkPrint(functionInfo, codeLines, commentMap, testProcessFunction);
        }
    }

    /**
     * 判断单个函数中是否包含打印输出等使用其他形式代替
     * @param functionInfo
     * @param codeLines
     * @param commentMap
     * @param testProcessFunction
     */
    private void checkPrint(FunctionInfo functionInfo, List<String> codeLines, Map<Integer, Integer> commentMap,
                            Set<String> testProcessFunction) {
        String funcName = functionInfo.getFuncName();
        // Only the part after the last "::" is matched, so "Suite::process" counts as "process".
        if (funcName.contains("::")) {
            funcName = funcName.substring(funcName.lastIndexOf("::") + 2);
        }
        if (!testProcessFunction.contains(funcName)) {
            return;
        }
        int startLine = functionInfo.getStartLine();
        int endLine = functionInfo.getEndLine();
        // A function whose start and end lie on the same line is skipped without being scanned.
        if (startLine == endLine) {
            return;
        }
        for (int i = startLine - 1; i < endLine; i++) {
            // Lines the comment map marks as comments are skipped, so a commented-out printf( is
            // not reported.
            if (TestCaseCheckUtil.isComment(i + 1, commentMap)) {
                continue;
            }
            String code = codeLines.get(i);
            if (TestCaseCheckUtil.containsTargetFunc(code, "printf(")) {
                // Each matching line is saved on its own, so a function with three printf( lines
                // gives three defects.
                saveDefectInstance(i + 1, getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; the description is attached to every defect this rule saves.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_TC_PRINT_FUNCTION_CHECK;
            fixerInfo.description
                    = "TRUST.2.9:Locating information cannot be printed only to the console, must be recorded " +
                    "using storage media.";
        }
        return fixerInfo;
    }
}
