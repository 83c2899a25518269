/*
 * Flags a C test-case file whose setup, test and cleanup functions are not defined in that order.
 * Once the file-type and test-case gates pass, the function set becomes a map from name to start
 * line. TestCaseCheckUtil resolves each of the three configured function kinds to a line, and one
 * defect is recorded unless the three lines strictly increase. Defects collect in the inherited
 * per-file list that detectDefectsForFileModel returns.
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

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.stream.Collectors;

public class TestCaseFunctionIntegrityCheck  extends CxxGenericDefectFixer {
    /**
     * The four options are read once at class load under this rule's id. The third argument is the
     * default used when no local or global option is set, and all four values go unchanged to
     * TestCaseCheckUtil.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(), "preTestFunc", "tc_pre_test");
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(), "doTestFunc", "tc_do_test");
    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(), "cleanTestFunc", "tc_post_test");
    private static final String CHECK_ALL_FILE = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK.name(), "allFileIsTestCase", "false");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // A file rejected by the type check returns the current defect list without its AST being
        // read.
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkFunctionIntegrity(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkFunctionIntegrity(CxxFileModel fileModel) {
        // 判断是否是测试用例，如果是测试用例，并且函数不完整，保存函数缺陷信息
        if (!TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG, CHECK_ALL_FILE)) {
            return;
        }
        // 被测试的文件所包含的所有函数
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        // On a name collision the merge keeps the first value, so for duplicated names the start
        // line of the function met first in the set's iteration order wins.
        Map<String, Integer> funcMap = functionSet.stream().collect(Collectors.toMap(FunctionInfo::getFuncName,FunctionInfo::getStartLine,(preKey, currentKey) -> preKey));
        int preFunctionLine = TestCaseCheckUtil.checkPreFunction(funcMap, PRE_TEST_FUNC_CONFIG);
        int processFunctionLine = TestCaseCheckUtil.checkProcessFunction(funcMap, DO_TEST_FUNC_CONFIG);
        int cleanUpFunctionLine = TestCaseCheckUtil.checkCleanUpFunction(funcMap, CLEAN_TEST_FUNC_CONFIG);
        if (!checkOrder(preFunctionLine, processFunctionLine, cleanUpFunctionLine)) {
            saveDefectInstance(1, getFixerInfo().description);
        }
    }

    private boolean checkOrder(int preFunctionLine, int processFunctionLine, int cleanUpFunctionLine) {
        // The comparison is strict, so equal lines fail: 10, 20, 20 gives false, while 10, 20, 30
        // gives true.
        return preFunctionLine < processFunctionLine && processFunctionLine < cleanUpFunctionLine;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built on first use and cached in the inherited field, and later calls
        // return that same instance.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_FUNCTION_INTEGRITY_CHECK;
            info.description = "TRUST.2.3:The test case script should organize the test code based on the preset processing, test process, and post-processing.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
