/*
 * Flags test-body functions whose assertions cannot make the test fail for a real reason. A
 * function is flagged when it has no recognised assertion at all. An assertion is flagged when it
 * follows a return in its block, when its argument is a string literal, a const-declared value or
 * a value assigned only once, or when it sits inside an if block whose condition is such a value.
 * checker picks the functions and checkAssertFunc scans each body, and the helpers work on raw
 * source lines with substring matching rather than on the AST. Defects go to saveDefectInstance
 * under 1-based line numbers.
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.NavigableSet;

/**
 * Forbids false pass test case scripts
 */
public class CppTestCaseFalsePassCheck extends CxxGenericDefectFixer {
    /**
     * Only functions that CppTestCaseUtil.isProcessFunc accepts against this option (default
     * "process") are scanned.
     */
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_FALSE_PASS_CHECK.name(), "doTestFunc", "process");
    /**
     * The default names the googletest fatal ASSERT_* macros, joined by semicolons;
     * TestCaseCheckUtil.isAssertFunction decides whether a line matches.
     */
    private static final String ASSERT_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_FALSE_PASS_CHECK.name(), "assertFunc",
                    "ASSERT_TRUE;ASSERT_FALSE;ASSERT_EQ;ASSERT_NE;ASSERT_LT;ASSERT_LE;ASSERT_GT;ASSERT_GE;"
                            + "ASSERT_STREQ;ASSERT_STRNE;ASSERT_STRCASEEQ;ASSERT_STRCASENE");
    /**
     * paramJustInit treats an argument as only initialised when exactly this many lines assign it.
     */
    private static final int DEFAULT_SET_VALUE_COUNT = 1;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        TestCaseCheckUtil.getVariablesAndParameters(fileModel.getAstTranlationUnit());
        NavigableSet<FunctionInfo> funcInfoSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        if (CollectionUtils.isEmpty(funcInfoSet)) {
            return;
        }
        List<String> lineCodes = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo : funcInfoSet) {
            int startLine = functionInfo.getStartLine();
            int endLine = functionInfo.getEndLine();
            // A one-line function has nothing to scan, because scanning starts on the line after
            // startLine.
            if (startLine == endLine) {
                continue;
            }
            if (!CppTestCaseUtil.isProcessFunc(functionInfo, DO_TEST_FUNC_CONFIG)) {
                continue;
            }
            checkAssertFunc(startLine, endLine, lineCodes);
        }
    }

    private void checkAssertFunc(int startLine, int endLine, List<String> lineCodes) {
        boolean hasAssert = false;
        // idx is a 1-based line number, hence get(idx - 1). The tests run in order (return, then
        // argument, then enclosing branch), and only the first one that fires reports, so each
        // assertion line gives at most one defect.
        for (int idx = startLine + 1; idx <= endLine; idx++) {
            String code = lineCodes.get(idx - 1).trim();
            if (TestCaseCheckUtil.isAssertFunction(code, ASSERT_FUNC_CONFIG)) {
                hasAssert = true;
                boolean hasReturn = checkReturn(startLine, idx, lineCodes);
                if (hasReturn) {
                    continue;
                }
                boolean hasStrOrConst = checkParam(startLine, lineCodes, idx);
                if (hasStrOrConst) {
                    continue;
                }
                checkFuncBranch(startLine, idx, lineCodes);
            }
        }
        // The no-assertion defect goes on the function's start line.
        if (!hasAssert) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    private void checkFuncBranch(int startLine, int assetLine, List<String> lineCodes) {
        if (assetInInvalidBranch(lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
        }
    }

    /**
     * Walks upward from 1-based line assetLine - 1 to startLine + 1. Each "}" is pushed, and each
     * "{" met while the stack holds entries pops one, so blocks that closed above the assertion
     * are skipped. A "{" met with an empty stack opens an enclosing block. Scanning goes on past
     * it, so every enclosing block is tested. A line like "} else {" counts only as a closing
     * brace.
     */
    private boolean assetInInvalidBranch(List<String> lineCodes, int startLine, int assetLine) {
        Deque<String> stack = new ArrayDeque<>();
        for (int i = assetLine - 2; i >= startLine; i--) {
            String currentCode = lineCodes.get(i);
            if (currentCode.contains("}")) {
                stack.addLast(currentCode);
            } else if (currentCode.contains("{") && !stack.isEmpty()) {
                stack.removeLast();
            } else if (currentCode.contains("{") && stack.isEmpty()) {
                // Here the brace shares its line with the if. For "  if (kOn) {", where an earlier
                // line reads "const bool kOn = true;", the condition "kOn" is const and the method
                // returns true.
                if (currentCode.contains(" if (") || currentCode.contains(" if(")) {
                    if (paramIsConst(currentCode, lineCodes, startLine, i) || paramIsStr(currentCode)) {
                        return true;
                    }
                } else {
                    // Here the brace is on its own line, so the line above it is taken as the if,
                    // and its condition is also tested for a single assignment.
                    String preLine = lineCodes.get(i - 1);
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

    private boolean checkParam(int startLine, List<String> lineCodes, int assetLine) {
        String code = lineCodes.get(assetLine - 1);
        if (paramIsStr(code)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            return true;
        }
        if (paramIsConst(code, lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            return true;
        }
        if (paramJustInit(code, lineCodes, startLine, assetLine)) {
            saveDefectInstance(assetLine, getFixerInfo().description);
            return true;
        }
        return false;
    }

    /**
     * Counts the lines from 1-based startLine + 1 to endLine that contain the argument text and an
     * "=". The whole argument list is the search key, so ASSERT_EQ(a, b) looks for "a, b". An
     * argument that starts with a quote counts nothing and gives false.
     */
    private boolean paramJustInit(String code, List<String> lineCodes, int startLine, int endLine) {
        String paramName = getParam(code);
        int setValueCount = 0;
        for (int i = startLine; i < endLine; i++) {
            if (paramName.startsWith("\"")) {
                continue;
            }
            if (setParamValue(paramName, lineCodes.get(i))) {
                setValueCount++;
            }
        }
        return setValueCount == DEFAULT_SET_VALUE_COUNT;
    }

    private boolean setParamValue(String paramName, String currentCode) {
        if (!currentCode.contains(paramName)) {
            return false;
        }
        return currentCode.contains("=");
    }

    /**
     * True when a line from 1-based startLine + 1 to endLine contains both the argument text and "
     * const ", spaces included.
     */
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
        return currentCode.contains(" const ");
    }

    /**
     * ASSERT_STREQ("a", "b"); gives the argument text "a", "b", which starts and ends with a quote
     * and so counts as a literal.
     */
    private boolean paramIsStr(String code) {
        String result = getParam(code);
        return result.startsWith("\"") && result.endsWith("\"");
    }

    /**
     * Drops the last character before searching for ")" unless it is ")" itself, so a trailing ";"
     * is skipped. For ASSERT_EQ(a, f(b)); the text after "(" minus the last char is "a, f(b))", and
     * cutting at the last ")" gives "a, f(b)". An if line such as "if (x)" gives "x".
     */
    private String getParam(String code) {
        int leftIndex = code.indexOf("(");
        if (leftIndex < 0) {
            return "";
        }
        String substring = code.substring(leftIndex + 1, code.endsWith(")") ? code.length() : code.length() - 1);
        int rightIndex = substring.lastIndexOf(")");
        if (rightIndex < 0) {
            return "";
        }
        return substring.substring(0, rightIndex);
    }

    /**
     * Walks upward from the line above the assertion and stops at the first line ending with "{"
     * or "}". A trimmed line there that starts with the word return makes the assertion
     * unreachable, and it is reported. "return;" matches; "returned = 1;" does not.
     */
    private boolean checkReturn(int startLine, int curLine, List<String> lineCodes) {
        for (int idx = curLine - 1; idx > startLine; idx--) {
            String line = lineCodes.get(idx - 1).trim();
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
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_FALSE_PASS_CHECK;
            info.description = "TRUST.4.3:Forbids false pass test case scripts.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
