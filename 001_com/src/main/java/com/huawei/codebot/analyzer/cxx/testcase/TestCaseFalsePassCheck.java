/*
 * Detects false-pass patterns, meaning assertions that check nothing real, in the do-test function
 * of a test-case file. After the file-type and test-case checks, only the first function whose
 * trimmed declaration line is recognised as the do-test function is scanned, one line at a time.
 * Each assertion goes through a chain of checks that stops at the first one that reports. The
 * chain is: a return just above it in the same block, then an argument that is a string literal,
 * appears with const, or is assigned only once, and finally an enclosing if whose condition has
 * such an argument.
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.NavigableSet;

/**
 * TC_FALSE_PASS ：检查是否存在常量通过的问题
 *
 */

public class TestCaseFalsePassCheck extends CxxGenericDefectFixer {
    /**
     * These options are read once at class load and share their defaults with the other test-case
     * checks.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK.name(), "preTestFunc", "tc_pre_test");

    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK.name(), "doTestFunc", "tc_do_test");

    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK.name(), "cleanTestFunc", "tc_post_test");

    private static final String ASSERT_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK.name(), "assertFunc", "rt_exit;rt_err");

    private static final String CHECK_ALL_FILE =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK.name(), "allFileIsTestCase", "false");

    /**
     * The exact number of assigning lines that marks a parameter as only initialised; two or more
     * assignments do not count.
     */
    private static final int DEFAULT_SET_VALUE_COUNT = 1;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkFailPass(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查是否存在常量通过的问题
     * 检查断言内部两个参数之间的直接通过缺陷
     * （1）断言前面如果存在return 剔除
     * （2）剔除断言函数内被条件包起来的情况
     * （3）剔除参数是常量字符串情况
     * （4）剔除参数直接是个变量只有初始化的
     * （5）剔除参数是个是const类型
     *
     * @param fileModel 代码文件model
     */
    private void checkFailPass(CxxFileModel fileModel) {
        if (!TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG,
                CLEAN_TEST_FUNC_CONFIG, CHECK_ALL_FILE)) {
            return;
        }
        TestCaseCheckUtil.getVariablesAndParameters(fileModel.getAstTranlationUnit());
        NavigableSet<FunctionInfo> funcInfoSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        if (CollectionUtils.isEmpty(funcInfoSet)) {
            return;
        }
        List<String> lineCodes = fileModel.getOriginalFileLines();
        // 剔除断言内部两个参数之间的直接通过缺陷
        for (FunctionInfo functionInfo : funcInfoSet) {
            int startLine = functionInfo.getStartLine();
            int endLine = functionInfo.getEndLine();
            // Functions that start and end on the same line are skipped before their declaration
            // is inspected.
            if (startLine == endLine) {
                continue;
            }
            String funcDeclare = lineCodes.get(startLine - 1);
            funcDeclare = funcDeclare.trim();
            // Only the first matching do-test function is checked; the loop stops after it.
            if (TestCaseCheckUtil.isTestProcessFunc(funcDeclare, DO_TEST_FUNC_CONFIG)) {
                checkAssertFunc(startLine, endLine, lineCodes);
                break;
            }
        }
    }

    /**
     * 检查assert函数是否存在常量直接通过的判拒条件
     *
     * @param startLine 开始行
     * @param endLine   结束行
     * @param lineCodes 行内容
     */
    private void checkAssertFunc(int startLine, int endLine, List<String> lineCodes) {
        boolean hasAssert = false;
        // The body runs from the line after the declaration to endLine inclusive; lines are
        // trimmed before the assertion test.
        for (int idx = startLine + 1; idx <= endLine; idx++) {
            String code = lineCodes.get(idx - 1);
            code = code.trim();
            if (TestCaseCheckUtil.isAssertFunction(code, ASSERT_FUNC_CONFIG)) {
                // For each assertion the checks run in order, and later ones are skipped once one
                // has saved a defect, so this chain reports an assertion at most once.
                hasAssert = true;
                // 检查断言内部两个参数之间的直接通过缺陷 剔除断言前面如果存在return 剔除
                if (!checkReturn(startLine, idx, lineCodes)) {
                    // 检查断言内部两个参数之间的直接通过缺陷 剔除断言参数是常量字符串情况等等剔除条件
                    if (!checkParam(startLine, lineCodes, idx)) {
                        //检查断言内部两个参数之间的直接通过缺陷 剔除断言函数内被条件包起来的情况
                        checkFuncBranch(startLine, idx, lineCodes);
                    }
                }
            }
        }
        // A do-test function with no assertion at all is reported once, at its start line.
        if (!hasAssert) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    /**
     * 检查当前函数的断言是否处在一个不合法的分支中
     *
     * @param startLine 当前函数开始行
     * @param assetLine 当前断言所在行
     * @param lineCodes 代码内容
     */
    private void checkFuncBranch(int startLine, int assetLine, List<String> lineCodes) {
        // The defect is placed on the assertion line, not on the if that encloses it.
        if (assetInInvalidBranch(lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
        }
    }

    /**
     * 通过从下往上遍历代码检查进出{}的情况，获取元素出｝入{完整代码
     *
     * @param lineCodes 代码内容
     * @param startLine 当前函数开始行
     * @param assetLine 当前断言所在行
     * @return boolean
     */
    private boolean assetInInvalidBranch(List<String> lineCodes, int startLine, int assetLine) {
        // Holds the lines with closing braces met while walking upward; each line with an opening
        // brace pops one. A brace line met while the stack is empty therefore opens a block that
        // encloses the assertion.
        Deque<String> stack = new ArrayDeque<>();
        for (int i = assetLine - 2; i >= startLine; i--) {
            // lineCodes is 0-based, so index i reads 1-based line i + 1. The walk starts at the
            // line above the assert and ends at the first body line, startLine + 1.
            String currentCode = lineCodes.get(i);
            // Only a brace line met with nothing left open below it encloses the assert.
            boolean enclosing = stack.isEmpty();
            // 遇到｝则将当前行代码入栈
            if (currentCode.contains("}")) {
                stack.addLast(currentCode);
            }
            // 遇到{并且栈非空则出栈
            if (currentCode.contains("{") && !stack.isEmpty()) {
                // A line holding both braces, such as "} else {", is pushed and then popped, so
                // the nesting count stays balanced.
                stack.removeLast();
            }
            // 遇到{并且是第一次已经构成完整代码就要进行其他条件判断
            if (currentCode.contains("{") && enclosing) {
                // 剔除断言内部外层出现条件判断情况,并且条件判断条件参数为常量字符串，或者一个常量，或者只初始化的情况
                if (currentCode.contains(" if (") || currentCode.contains(" if(")) {
                    // Example: for "    if (flag) {", getParam yields "flag". The branch is
                    // invalid if a body line before this one contains flag together with " const
                    // ", or if the condition text is a quoted string.
                    if (paramIsConst(currentCode, lineCodes, startLine, i) || paramIsStr(currentCode)) {
                        return true;
                    }
                } else {
                    // When the brace stands on a line of its own, the condition is read from the
                    // line above it, as in "if (flag)" followed by "{". This path also accepts a
                    // condition that is assigned only once.
                    String preLine = lineCodes.get(i - 1);
                    // 剔除断言前面隔一行有分支条件判断，并且是以常量或字符串等判断参数的情况
                    if (preLine.contains(" if (") || preLine.contains(" if(")) {
                        if (paramIsConst(preLine, lineCodes, startLine, i - 1) ||
                                paramJustInit(preLine, lineCodes, startLine, i - 1) || paramIsStr(preLine)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the string, const and only-initialised tests in that order and saves at most one
     * defect, at the assertion line. It returns true when one was saved, so the branch check is
     * skipped.
     */
    private boolean checkParam(int startLine, List<String> lineCodes, int assetLine) {
        boolean hasDefect = false;
        String code = lineCodes.get(assetLine - 1);
        //剔除括号参数是字符串情况
        if (paramIsStr(code)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            hasDefect = true;
        } else if (paramIsConst(code, lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            hasDefect = true;
        } else if (paramJustInit(code, lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            hasDefect = true;
        }
        return hasDefect;
    }

    private boolean paramJustInit(String code, List<String> lineCodes, int startLine, int endLine) {
        // The whole argument text is searched for, for example "ret, 0" for "rt_err(ret, 0);", not
        // each argument on its own.
        String paramName = getParam(code);
        int setValueCount = 0;
        for (int i = startLine; i < endLine; i++) {
            // A string-literal argument counts no assignments, so it never reads as only
            // initialised.
            if (paramName.startsWith("\"")) {
                continue;
            }
            if (setParamValue(paramName, lineCodes.get(i))) {
                setValueCount++;
            }
        }
        // Example: if "int ret = 0;" is the only line holding ret and an '=', the count is 1 and
        // the result is true. A later "ret = f();" raises the count to 2 and the result is false.
        if (setValueCount == DEFAULT_SET_VALUE_COUNT) {
            return true;
        }
        return false;
    }

    private boolean setParamValue(String paramName, String currentCode) {
        if (!currentCode.contains(paramName)) {
            return false;
        }
        // Any '=' counts, including one inside "==" or "!=".
        if (currentCode.contains("=")) {
            return true;
        }
        return false;
    }

    private boolean paramIsConst(String code, List<String> lineCodes, int startLine, int endLine) {
        String result = getParam(code);
        for (int i = startLine; i < endLine; i++) {
            if (resultIsConst(result, lineCodes.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean resultIsConst(String result, String currentCode) {
        if (!currentCode.contains(result)) {
            return false;
        }
        // The test is textual: the same line must contain the argument text and " const " with a
        // space on each side.
        if (currentCode.contains(" const ")) {
            return true;
        }
        return false;
    }

    private boolean paramIsStr(String code) {
        String result = getParam(code);
        // Example: rt_err("ok") gives "\"ok\"", which is true. rt_err("a", x) gives text ending in
        // x, which is false.
        if (result.startsWith("\"") && result.endsWith("\"")) {
            return true;
        }
        return false;
    }

    private String getParam(String code) {
        // Takes the text between the first '(' and the last ')', e.g. "rt_err(x, y);" gives
        // "x, y". The final character is dropped before the search unless it is ')', so "f(a)"
        // gives "a".
        int leftIndex = code.indexOf("(");
        // "(" 为行尾最后一个字符时无参数内容可取
        if (leftIndex < 0 || leftIndex + 1 > code.length() - 1) {
            return "";
        }
        String substring = code.substring(leftIndex + 1, code.endsWith(")") ? code.length() : code.length() - 1);
        // The last ')' is used so that nested calls stay whole: "rt_err(f(x));" gives "f(x)".
        int rightIndex = substring.lastIndexOf(")");
        if (rightIndex < 0) {
            // A line with no closing parenthesis, such as a call that continues on the next line,
            // yields an empty argument.
            return "";
        }
        return substring.substring(0, rightIndex);
    }

    private boolean checkReturn(int startLine, int curLine, List<String> lineCodes) {
        // Same upward walk as the assertion-call rule's return check. It returns true after saving
        // a defect, so checkAssertFunc skips the other checks for that assertion.
        for (int idx = curLine - 1; idx > startLine; idx--) {
            String line = lineCodes.get(idx - 1);
            line = line.trim();
            if (line.endsWith("}") || line.endsWith("{")) {
                break;
            }
            if (line.matches("return\\b.*")) {
                saveDefectInstance(curLine, getFixerInfo().description);
                return true;
            }
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // FixerInfo is built once, on first use, and then reused from the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_FALSE_PASS_CHECK;
            info.description = "TRUST.4.3:Forbids false pass test case scripts.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
