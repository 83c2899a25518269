/*
 * Reports each configured process function in a test-case file that has no comment ending on the
 * line just above it. checkerComment first records the end line of every comment in a set, then
 * tests each function against that set.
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

import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * 规则描述：TRUST.2.4 用例脚本应使测试步骤和检查点明晰
 * 对用例脚本中的每个过程函数需配有简要限制的注释进行检查
 *
 */
public class CppTestCaseProcessFunctionCommentCheck extends CxxGenericDefectFixer {

    private static final String DO_TEST_FUNC_CONFIG =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK.name(),
                    "doTestFunc", "process");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Files that fail the type check are not scanned, and only the inherited defect list is
        // returned.
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkerComment(fileModel);
        return getCurrentFileDefectInstances();
    }


    /**
     * 检查过程函数的前一行是否为注释
     *
     * @param fileModel
     */
    private void checkerComment(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> functionSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        IASTComment[] comments = TestCaseCheckUtil.getComments(fileModel);
        // Only ending lines are kept, so a multi-line block comment counts by its last line; the
        // set is sized to the number of comments.
        Set<Integer> commentLineSet = new HashSet<>(comments.length);
        for (IASTComment comment : comments) {
            commentLineSet.add(comment.getFileLocation().getEndingLineNumber());
        }
        for (FunctionInfo functionInfo : functionSet) {
            if (CppTestCaseUtil.isProcessFunc(functionInfo, DO_TEST_FUNC_CONFIG) && !commentLineSet
                    .contains(functionInfo.getStartLine() - 1)) {
                saveDefectInstance(functionInfo.getStartLine(), getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and cached in fixerInfo, so every defect of this rule carries the
        // same description.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_TC_PROCESS_FUNCTION_COMMENT_CHECK;
            fixerInfo.description
                    = "TRUST.2.4:Use case scripts should make test steps and checkpoints explicit.";
        }
        return fixerInfo;
    }
}
