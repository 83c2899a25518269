/*
 * Reports a .c test-case file whose configured test-process function has no comment ending on the
 * line directly above it. detectDefectsForFileModel filters out non-.c files, then check runs in
 * this order: TestCaseCheckUtil.isTestCase, a map from function name to start line,
 * checkProcessFunction to find that function's start line, and a scan of all comment end lines.
 * The function names and the all-files switch come from the rule options read once into static
 * fields, and the defect text comes from getFixerInfo.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.constant.TestCaseCodeSpecificationConstant;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;

public class TestCaseProcessFunctionCommentCheck extends CxxGenericDefectFixer {

    /**
     * Each option is read once at class load through CXXRuleOptions under this rule's id, with the
     * quoted default as fallback; a value may hold several names separated by ';', as split in
     * TestCaseCheckUtil.getFuncFromConfig.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK.name(), "preTestFunc", "tc_pre_test");

    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK.name(), "doTestFunc", "tc_do_test");

    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK.name(), "cleanTestFunc", "tc_post_test");

    /**
     * Only the exact text "true" makes every .c file count as a test case; any other value
     * requires one configured function to be defined in the file.
     */
    private static final String CHECK_ALL_FILE = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK.name(), "allFileIsTestCase", "false");


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            // Files other than .c return the accumulated list unchanged, with no check run.
            return getCurrentFileDefectInstances();
        }

        check(fileModel);

        return getCurrentFileDefectInstances();
    }

    /**
     * 测试过程函数的注释检查
     * @param fileModel
     */
    private void check(CxxFileModel fileModel) {
        // 判断是否是测试用例
        if (!TestCaseCheckUtil.isTestCase(fileModel, PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG, CHECK_ALL_FILE)) {
            return;
        }

        // 获取所有的方法
        Map<String, Integer> funcMap = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit()).stream().collect(
                Collectors.toMap(FunctionInfo::getFuncName, FunctionInfo::getStartLine, (key1, key2) -> key1));
        // 获取测试过程函数的位置
        int processFuncLine = TestCaseCheckUtil.checkProcessFunction(funcMap, DO_TEST_FUNC_CONFIG);
        // The start line comes from a map whose merge keeps the first line seen for a duplicate
        // name; -1 means no configured test-process function is defined, so nothing is reported.
        if (processFuncLine == -1) {
            return;
        }

        // 获取所有的注释获取其所在的位置，获取与处理函数相邻的注释是否存在
        boolean checkPass = false;
        IASTComment[] comments = TestCaseCheckUtil.getComments(fileModel);
        for (IASTComment comment : comments) {
            IASTFileLocation fileLocation = comment.getFileLocation();
            int endingLineNumber = fileLocation.getEndingLineNumber();
            // 注释的结束位置紧邻测试过程函数
            if (endingLineNumber == processFuncLine - 1) {
                checkPass = true;
                break;
            }
        }

        if (!checkPass) {
            // At most one defect per file, placed at the function's start line.
            saveDefectInstance(processFuncLine, this.getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // fixerInfo is an inherited field; it is built on the first call and reused, and its
        // description supplies the TRUST.2.4 text used as the defect message.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK;
            fixerInfo.description = TestCaseCodeSpecificationConstant.TRUST_2_4;
        }
        return fixerInfo;
    }
}
