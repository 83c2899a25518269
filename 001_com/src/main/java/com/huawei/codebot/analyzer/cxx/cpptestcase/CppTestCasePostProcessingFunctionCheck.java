/*
 * Reports one defect per test-case file that defines none of the configured post-processing
 * functions. detectDefectsForFileModel first checks the file type, then checker collects the
 * file's functions through getFuncList. getFuncList puts unqualified names first and then
 * class-qualified ones, which getMap shortens in place. If the utility treats the functions as a
 * test case under the prepare, process and cleanup settings, their short names are matched against
 * the post-function set. A miss is saved at the first listed function's start line. The three
 * option strings are read once, when the class loads.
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
 * 规则描述：TRUST.1.2 不管用例脚本是否执行失败或者异常退出，都要执行后置处理步骤
 * 1、用例文件中不存在后置处理函数时报告缺陷
 *
 */
public class CppTestCasePostProcessingFunctionCheck extends CxxGenericDefectFixer {

    private static final String DO_TEST_FUNC_CONFIG =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
                    "doTestFunc", "process");
    private static final String CLEAN_TEST_FUNC_CONFIG =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
                    "cleanTestFunc", "cleanup");
    private static final String PRE_TEST_FUNC_CONFIG =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
                    "preTestFunc", "prepare");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // A file rejected by the type check is not scanned; the inherited list of current-file
        // defects is returned as is.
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
        Set<String> postProcessFunctionSet = TestCaseCheckUtil.getPostFunc(CLEAN_TEST_FUNC_CONFIG);
        List<FunctionInfo> funcList = getFuncList(fileModel);
        // A file with no functions yields no defect, and this early return also keeps
        // funcList.get(0) below from running on an empty list.
        if (CollectionUtils.isEmpty(funcList)) {
            return;
        }
        // Files that the utility does not classify as test cases are skipped, so only test-case
        // files can be reported.
        if (!CppTestCaseUtil.isTestCase(funcList, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG)) {
            return;
        }
        Set<String> funcNameSet = getFuncNameSet(funcList);
        // Keeps only the post-processing names the file really defines: if the set holds "cleanup"
        // and the file defines "Suite::cleanup", the short name matches and no defect is saved.
        List<String> list = postProcessFunctionSet.stream()
                .filter(funcNameSet::contains)
                .collect(Collectors.toList());
        // The first entry is the first unqualified function, or the first qualified one when there
        // is no unqualified function, because getFuncList appends qualified functions after the
        // rest.
        int startLine = funcList.get(0).getStartLine();
        if (CollectionUtils.isEmpty(list)) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    /**
     * 获取函数名集合
     *
     * @param value
     * @return Set<String>
     */
    private Set<String> getFuncNameSet(List<FunctionInfo> value) {
        return value.stream()
                .map(functionInfo -> {
                    String funcName = functionInfo.getFuncName();
                    // "Suite::cleanup" gives "cleanup". With more than one "::", "A::B::f" gives
                    // "f".
                    if (funcName.contains("::")) {
                        return funcName.substring(funcName.lastIndexOf("::") + 2);
                    }
                    return funcName;
                }).collect(Collectors.toSet());
    }

    /**
     * 获取函数列表
     *
     * @param fileModel
     * @return List<FunctionInfo>
     */
    private List<FunctionInfo> getFuncList(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> functionSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        // Unqualified functions come first, in the set's iteration order.
        List<FunctionInfo> funcList = functionSet.stream().filter(functionInfo -> {
            String funcName = functionInfo.getFuncName();
            return !funcName.contains("::");
        }).collect(Collectors.toList());
        // Qualified functions are appended after the unqualified ones, already cut to their last
        // segment.
        funcList.addAll(getMap(functionSet));
        return funcList;
    }

    /**
     * 获取带类名前缀的函数列表，并去掉函数名中的类名前缀
     *
     * @param functionSet
     * @return List<FunctionInfo>
     */
    private List<FunctionInfo> getMap(NavigableSet<FunctionInfo> functionSet) {
        // peek calls setFuncName on the same FunctionInfo objects held in functionSet, so a short
        // name such as "f" for "A::B::f" replaces the qualified name on those objects.
        return functionSet.stream().filter(functionInfo -> functionInfo.getFuncName().contains("::"))
                .peek(item -> {
                    String funcName = item.getFuncName().substring(item.getFuncName().lastIndexOf("::") + 2);
                    item.setFuncName(funcName);
                })
                .collect(Collectors.toList());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built on the first call and cached in the inherited fixerInfo field;
        // its description is the message saved with each defect.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK;
            fixerInfo.description
                    = "TRUST.1.2:Perform the post-processing steps no matter whether the test case script fails to" +
                    " be executed or an exception occurs.";
        }
        return fixerInfo;
    }

}
