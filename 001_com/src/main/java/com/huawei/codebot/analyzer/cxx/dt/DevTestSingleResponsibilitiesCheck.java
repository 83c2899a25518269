/*
 * Flags branching statements inside configured post-processing test functions.
 * checkSingleResponsibility gets the configured function names and the functions of the file's
 * syntax tree. For each function whose name is in that set, checkResult scans its source lines and
 * reports each branching line with the DT_3 description.
 */
package com.huawei.codebot.analyzer.cxx.dt;

import static com.huawei.codebot.analyzer.cxx.dt.constant.DevTestSpecificationConstant.DT_3;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.FunctionInfo;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

/**
 * DT.3:Single responsibilities of test cases.
 */
public class DevTestSingleResponsibilitiesCheck extends CxxGenericDefectFixer {

    /**
     * Read once at class load under this rule's id and the key dt_post_func_config.
     */
    private static final String POST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_DT_SINGLE_RESPONSIBILITIES_CHECK.name(), "dt_post_func_config",
            "dt_post_test");

    /**
     * detect entry
     *
     * @param fileModel fileModel
     * @return detect result
     * @throws CodeBotRuntimeException codeBotRuntimeException
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }

        checkSingleResponsibility(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查单一职责
     *
     * @param fileModel fileModel
     */
    private void checkSingleResponsibility(CxxFileModel fileModel) {
        Set<String> funcFromConfig = TestCaseCheckUtil.getTestProcessFunc(POST_FUNC_CONFIG);
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(
                fileModel.getAstTranlationUnit());

        List<String> codes = fileModel.getOriginalFileLines();
        functionSet.forEach(func -> {
            int startLine = func.getStartLine();
            int endLine = func.getEndLine();
            String funcName = func.getFuncName();
            // This is exact name membership in the configured set, unlike DevTestResultCheck,
            // which matches function names by prefix.
            if (funcFromConfig.contains(funcName)) {
                checkResult(startLine, endLine, codes);
            }
        });

    }

    /**
     * 后处理函数中的检查结果
     *
     * @param startLine startLine
     * @param endLine   endLine
     * @param codes     codes
     */
    private void checkResult(int startLine, int endLine, List<String> codes) {
        // The 1-based start and end lines map to list indexes startLine - 1 through endLine - 1,
        // and each hit is reported at i + 1.
        for (int i = startLine - 1; i < endLine; i++) {
            String code = codes.get(i).trim();
            // Only the start of the trimmed line is tested: 'if (x)' and 'switch(x)' are reported,
            // but 'switch (x)', 'else if (x)' and a branch that follows other code on the same
            // line are not.
            if (code.startsWith("switch(") || code.startsWith("if(") || code.startsWith(
                    "if (")) {
                saveDefectInstance(i + 1, getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited field; its description is the message for each
        // reported line.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DT_SINGLE_RESPONSIBILITIES_CHECK;
            info.description = DT_3;
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
