/*
 * Reports a test file that does not define all three phases: setup, test body and cleanup. getList
 * gathers the file's functions, listing unqualified ones first and stripping qualifiers in place.
 * checker intersects each configured name set with those short names and saves one defect on the
 * first listed function when any of the three intersections is empty. Nothing is reported when the
 * file type check fails, the file has no functions, or CppTestCaseUtil.isTestCase rejects the
 * list.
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
import java.util.Set;
import java.util.stream.Collectors;

/**
 * You need to organize the test code based on the preset processing,
 * test process, and post-processing
 */
public class CppTestCaseFunctionIntegrityCheck extends CxxGenericDefectFixer {
    /**
     * The three options name the setup, test and cleanup functions; their defaults are prepare,
     * process and cleanup.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(),
                    "preTestFunc", "prepare");
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(),
                    "doTestFunc", "process");
    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(),
                    "cleanTestFunc", "cleanup");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        List<FunctionInfo> testCaseFuncList = getList(fileModel);
        Set<String> postProcessFunctionSet = TestCaseCheckUtil.getPostFunc(CLEAN_TEST_FUNC_CONFIG);
        Set<String> testProcessFuncSet = TestCaseCheckUtil.getTestProcessFunc(DO_TEST_FUNC_CONFIG);
        // The setup names go through the same getTestProcessFunc parser as the test names, while
        // the cleanup names use getPostFunc.
        Set<String> preFuncSet = TestCaseCheckUtil.getTestProcessFunc(PRE_TEST_FUNC_CONFIG);
        if (CollectionUtils.isEmpty(testCaseFuncList)) {
            return;
        }
        // Files that isTestCase does not accept are left without a report.
        if (!CppTestCaseUtil.isTestCase(testCaseFuncList, PRE_TEST_FUNC_CONFIG,
                DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG)) {
            return;
        }
        // Qualified names are compared by the segment after the last "::": "Suite::prepare"
        // becomes "prepare", and for "A::B::c" the segment "c" is used.
        Set<String> funcNameSet = testCaseFuncList.stream().map(functionInfo -> {
            final String funcName = functionInfo.getFuncName();
            if (funcName.contains("::")) {
                return funcName.substring(funcName.lastIndexOf("::") + 2);
            }
            return funcName;
        }).collect(Collectors.toSet());
        // Each configured set is cut down to the names this file defines, so an empty list marks a
        // missing phase. For example, a file with prepare and process but no cleanup leaves
        // postProcess empty and gets a defect.
        List<String> postProcess = postProcessFunctionSet.stream()
                .filter(funcNameSet::contains).collect(Collectors.toList());
        List<String> doTestFuncs = testProcessFuncSet.stream()
                .filter(funcNameSet::contains).collect(Collectors.toList());
        List<String> preFuncs = preFuncSet.stream()
                .filter(funcNameSet::contains).collect(Collectors.toList());
        // The defect goes on the first listed function, which is the first unqualified one in set
        // order when one exists.
        int startLine = testCaseFuncList.get(0).getStartLine();
        if (CollectionUtils.isEmpty(postProcess) || CollectionUtils.isEmpty(doTestFuncs) ||
                CollectionUtils.isEmpty(preFuncs)) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    /**
     * Unqualified functions come first in set order, followed by qualified ones. The peek renames
     * each qualified FunctionInfo in place through setFuncName, so "Suite::prepare" becomes
     * "prepare" on the object that getFunctionSet returned.
     */
    private List<FunctionInfo> getList(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> functionSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        List<FunctionInfo> funcList = functionSet.stream().filter(functionInfo -> {
            final String funcName = functionInfo.getFuncName();
            return !funcName.contains("::");
        }).collect(Collectors.toList());
        List<FunctionInfo> list = functionSet.stream().filter(functionInfo ->
                functionInfo.getFuncName().contains("::")).peek(item -> {
            final String funcName = item.getFuncName().substring(item.getFuncName().lastIndexOf("::") + 2);
            item.setFuncName(funcName);
        }).collect(Collectors.toList());
        funcList.addAll(list);
        return funcList;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built on the first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK;
            info.description = "TRUST.2.3:The test case script should organize the test " +
                    "code based on the preset processing, test process, and post-processing.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
