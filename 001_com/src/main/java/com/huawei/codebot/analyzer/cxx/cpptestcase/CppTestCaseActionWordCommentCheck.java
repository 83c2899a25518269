/*
 * Reports action-word functions that lack a comment ending on the line just above their start. The
 * end lines of the file's comments are collected into a set. Each function from
 * CppTestCaseUtil.getFunctionSet is then checked: if its unqualified name starts with any
 * configured prefix and the line before its start is not in the set, a defect is saved at the
 * start line. The prefixes come from a rule option whose default is "rt_".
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

import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * 行为字函数的声明上一行必须有注释。
 **/
public class CppTestCaseActionWordCommentCheck extends CxxGenericDefectFixer {
    /**
     * Read once at class load, from the option keyed by this rule's id name.
     */
    private static final String ACTION_WORD_FUNC = CXXRuleOptions
            .getLocalOrGlobalOption(DefectFixerType4C.CPP_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK.name(),
                    "actionWordFunc", "rt_");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }

        checker(fileModel);

        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        // 1. 获取注释
        IASTComment[] comments = TestCaseCheckUtil.getComments(fileModel);
        // 2. 保存注释结束所在的行位置
        Set<Integer> commentLineSet = new HashSet<>(comments.length);
        for (IASTComment comment : comments) {
            commentLineSet.add(comment.getFileLocation().getEndingLineNumber());
        }

        // 3. 获取函数信息
        NavigableSet<FunctionInfo> functionSet = CppTestCaseUtil.getFunctionSet(
                fileModel.getAstTranlationUnit());
        for (FunctionInfo functionInfo : functionSet) {
            if (isActionWordFunc(functionInfo)) {
                int startLine = functionInfo.getStartLine();
                if (!commentLineSet.contains(startLine - 1)) {
                    saveDefectInstance(startLine, getFixerInfo().description);
                }
            }
        }
    }

    private boolean isActionWordFunc(FunctionInfo functionInfo) {
        String funcName = functionInfo.getFuncName();
        // Keeps only the part after the last "::". "A::rt_x" becomes "rt_x", and "A::B::f"
        // becomes "f".
        if (funcName.contains("::")) {
            funcName = funcName.substring(funcName.lastIndexOf("::") + 2);
        }
        // The option string is converted to a list again for every function checked.
        List<String> actionWordFuncs = TestCaseCheckUtil.getFuncFromConfig(ACTION_WORD_FUNC);
        if (CollectionUtils.isEmpty(actionWordFuncs)) {
            // With no prefixes configured, nothing counts as an action word and no defects are
            // raised.
            return false;
        }
        // This is a prefix match: with "rt_", "rt_send" matches but "do_rt_send" does not.
        return actionWordFuncs.stream().anyMatch(funcName::startsWith);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_ACTION_WORD_COMMENT_CHECK;
            info.description = "TRUST.2.6:Comments for AWs provided for use by use case scripts should be fully standardized.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
