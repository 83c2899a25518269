/*
 * Reports IPv4-looking literals written directly into the test-process functions of a C test-case
 * file. After the file-type and test-case gates, functions are mapped by name and only those named
 * among the configured do-test functions are kept. For each kept function, the lines in its range
 * are scanned, skipping commented and empty lines, and each line is split on double quotes. Every
 * fragment that contains a dot is recorded with its 1-based line, and checkIsIpAddr saves a defect
 * for fragments made of four decimal segments from 0 to 255, with an optional colon suffix.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestCaseHardCodedCheck  extends CxxGenericDefectFixer {
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK.name(), "preTestFunc", "tc_pre_test");
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK.name(), "doTestFunc", "tc_do_test");
    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK.name(), "cleanTestFunc", "tc_post_test");
    private static final String CHECK_ALL_FILE = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK.name(), "allFileIsTestCase", "false");
    /**
     * The number of dot-separated segments a fragment must have to count as an address.
     */
    private static final int IP_LENGTH = 4;
    /**
     * The maximum characters allowed in one segment, which is the width of 255.
     */
    private static final int IP_SEGMENT_LENGTH = 3;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkHardCoded(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkHardCoded(CxxFileModel fileModel) {
        // 判断是否是测试用例，如果是测试用例检查测试流程的函数中，是否存在硬编码的IP地址
        if (!TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG, CHECK_ALL_FILE)) {
            return;
        }
        // 被测试的文件所包含的所有函数
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        // 函数名到函数信息的映射
        Map<String, FunctionInfo> funcMap = functionSet.stream().collect(Collectors.toMap(FunctionInfo::getFuncName, Function.identity() ,(preFunc, func) -> func));
        Set<String> testProcessFunction = TestCaseCheckUtil.getTestProcessFunc(DO_TEST_FUNC_CONFIG);
        // With no functions there is nothing to scan, so the method returns before building the
        // process-function list.
        if (funcMap.isEmpty()) {
            return;
        }
        // 真正的处理函数
        List<FunctionInfo> processFuncList = new ArrayList<>(10);
        funcMap.forEach((funcName, func) -> {
            if (testProcessFunction.contains(funcName)) {
                processFuncList.add(func);
            }
        });
        if (CollectionUtils.isEmpty(processFuncList)) {
            return;
        }
        // 获取文件的每一行代码
        List<String> lineCodes = fileModel.getOriginalFileLines();
        processFuncList.forEach(func -> checkFuncHardCoded(func, fileModel, lineCodes));
    }

    private void checkFuncHardCoded(FunctionInfo func, CxxFileModel fileModel, List<String> lineCodes) {
        int startLine = func.getStartLine();
        int endLine = func.getEndLine();
        // The comment map is fetched again for each process function, and its keys are 1-based
        // line numbers, which is why isComment is given i + 1.
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        Map<String, Integer> ipAddrMap = new HashMap<>(16);
        // Start and end lines are 1-based and inclusive, so the zero-based index runs from
        // startLine - 1 to endLine - 1.
        for (int i = startLine - 1; i < endLine; i++) {
            if (TestCaseCheckUtil.isComment(i + 1, commentLineMap)) {
                continue;
            }
            String codeLine = lineCodes.get(i);
            if (StringUtils.isEmpty(codeLine)) {
                continue;
            }
            String[] codeArr = codeLine.split("\"");
            for (String code : codeArr) {
                if (code.contains(".")) {
                    // The map is keyed by fragment text, so an identical fragment on several lines
                    // keeps only the last line seen and yields at most one defect per function.
                    ipAddrMap.put(code, i + 1);
                }
            }
        }
        ipAddrMap.forEach(this::checkIsIpAddr);
    }

    private void checkIsIpAddr(String currentCode, int line) {
        String code = currentCode;
        // 先判断是否包含:，如果包含，取出:前的字符串
        if (code.contains(":")) {
            code = code.split(":")[0];
        }
        // String.split drops trailing empty strings, so "1.2.3.4." still yields four segments,
        // while "1..2.3" yields an empty segment that isNum rejects.
        String[] ipAddrArr = code.split("\\.");
        if (ipAddrArr.length != IP_LENGTH) {
            return;
        }
        // 判断每一个ip片段是否合法
        for (String ip: ipAddrArr) {
            // Length is measured before trimming while isNum trims, so by the time parseInt runs
            // the trimmed segment holds only digits.
            if (ip.length() > IP_SEGMENT_LENGTH || !isNum(ip)) {
                return;
            }
            int ipNum = Integer.parseInt(ip.trim());
            // For example, "256" is rejected here, while "010" parses as 10 and is accepted.
            if (ipNum < 0 || ipNum > 255) {
                return;
            }
        }
        // This is reached only when all four segments have passed both checks.
        saveDefectInstance(line, getFixerInfo().description);
    }

    private boolean isNum(String ip) {
        char[] charArray = ip.trim().toCharArray();
        // An empty or whitespace-only segment counts as not numeric, which also keeps
        // Integer.parseInt from throwing on it.
        if (charArray.length == 0) {
            return false;
        }
        for (char num: charArray) {
            if (!Character.isDigit(num)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_HARD_CODED_CHECK;
            info.description = "TRUST.5.1:Do not hardcode test data that may change in test case scripts.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
