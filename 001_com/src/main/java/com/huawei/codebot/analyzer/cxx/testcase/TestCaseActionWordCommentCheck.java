/*
 * Flags keyword (action-word) functions whose start line does not directly follow the end of a
 * comment. The configured pre-test, do-test and clean-up function names are excluded. Only
 * functions whose names begin with one of the configured action-word prefixes are checked. The
 * ending lines of all comments are collected into a set first, and each remaining function's start
 * line minus one is then looked up in it. So a comment counts only if it ends exactly on the line
 * above the function.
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

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * TC_ACTION_COMMENT ：检查关键字注释格式
 *
 */

public class TestCaseActionWordCommentCheck extends CxxGenericDefectFixer {
    /**
     * These option values are read once, at class load. The third argument of
     * getLocalOrGlobalOption is the default used when neither a local nor a global rule option is
     * set.
     */
    private static final String PRE_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK.name(), "preTestFunc", "tc_pre_test");

    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK.name(), "doTestFunc", "tc_do_test");

    private static final String CLEAN_TEST_FUNC_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK.name(), "cleanTestFunc", "tc_post_test");

    /**
     * Prefix option for action-word functions; getFuncFromConfig turns it into a list of prefixes
     * before matching.
     */
    private static final String ACTION_WORD_FUNC = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK.name(), "actionWordFunc", "rt_");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkActionWordComment(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查关键字注释格式
     * A.关键字函数以配置的前缀（默认“rt_”）开头
     * 1：获取关键字方法，剔除预制、执行和后置方法
     * 2：获取注释所在的结束行
     * 3：关键字函数开始行的上一行没有注释的，保存缺陷
     *
     * @param fileModel 文件model
     */
    private void checkActionWordComment(CxxFileModel fileModel) {
        IASTComment[] comments = TestCaseCheckUtil.getComments(fileModel);
        Set<Integer> commentLineSet = new HashSet<>(comments.length);

        for (IASTComment comment : comments) {
            // Only the ending line of each comment is stored, so a multi-line block comment counts
            // just for the line where it closes.
            commentLineSet.add(comment.getFileLocation().getEndingLineNumber());
        }
        Set<String> funcSet =
            TestCaseCheckUtil.getTestCaseFuncSet(PRE_TEST_FUNC_CONFIG, DO_TEST_FUNC_CONFIG, CLEAN_TEST_FUNC_CONFIG);
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());

        // When names repeat, for example overloads, the merge function keeps the first entry in
        // the function set's order. Only that occurrence's start line is checked.
        Map<String, Integer> funcMap = functionSet.stream()
            .filter(item -> !funcSet.contains(item.getFuncName()))
            .filter(this::filterActionWordFunc)
            .collect(Collectors.toMap(FunctionInfo::getFuncName, FunctionInfo::getStartLine, (preFunc, nextFunc) -> preFunc));

        funcMap.forEach((key, value) -> {
            if (!commentLineSet.contains(value - 1)) {
                saveDefectInstance(value, getFixerInfo().description);
            }
        });
    }

    /**
     * 判断函数名是否以配置的关键字前缀开头
     *
     * @param functionInfo functionInfo
     * @return boolean
     */
    private boolean filterActionWordFunc(FunctionInfo functionInfo) {
        String funcName = functionInfo.getFuncName();
        // The prefix list is parsed again for every function. An empty list filters out every
        // function, so nothing is reported.
        List<String> actionWordFuncs = TestCaseCheckUtil.getFuncFromConfig(ACTION_WORD_FUNC);
        if (CollectionUtils.isEmpty(actionWordFuncs)) {
            return false;
        }
        // With the default prefix "rt_", "rt_open_port" passes and "my_rt_open" does not, because
        // only the start of the name is compared.
        return actionWordFuncs.stream().anyMatch(funcName::startsWith);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK;
            info.description =
                "TRUST.2.6:Comments for AWs provided for use by use case scripts should be fully standardized.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
