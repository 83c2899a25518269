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
import java.util.Set;
import java.util.stream.Collectors;

public class TestCasePostProcessingFunctionCheck extends CxxGenericDefectFixer {
    /**
     * The options are read once at class load under this rule's id, and the third argument applies
     * when no option is set.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
            "preTestFunc", "tc_pre_test");
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
            "doTestFunc", "tc_do_test");
    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
            "cleanTestFunc", "tc_post_test");
    private static final String CHECK_ALL_FILE = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK.name(),
            "allFileIsTestCase", "false");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkPostProcessFunc(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkPostProcessFunc(CxxFileModel fileModel) {
        // 判断是否是测试用例，如果是测试用例，并且没有进行后处理函数，报错
        if (TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG, CHECK_ALL_FILE)) {
            // 被测试的文件所包含的所有函数
            NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
            // Only names are kept, so duplicates collapse into one entry, which is enough for a
            // presence test.
            Set<String> funcNameSet = functionSet.stream().map(FunctionInfo::getFuncName).collect(Collectors.toSet());
            Set<String> postProcessFunctionSet = TestCaseCheckUtil.getPostFunc(CLEAN_TEST_FUNC_CONFIG);
            // For example, with cleanup names {tc_post_test} and a file that defines only
            // tc_pre_test and tc_do_test, the filtered set is empty and a defect follows.
            postProcessFunctionSet = postProcessFunctionSet.stream().filter(funcNameSet::contains).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(postProcessFunctionSet)) {
                saveDefectInstance(1, getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is created once and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_POST_PROCESSING_FUNCTION_CHECK;
            info.description = "TRUST.1.2:Perform the post-processing steps no matter whether the test case script fails to be executed or an exception occurs.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
