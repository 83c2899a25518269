/*
 * Flags post-processing test functions that call printf or that contain no assertion line.
 * checkResult takes the functions of the file's syntax tree. For each one whose name starts with a
 * configured post-function prefix, it runs checkPrintExist and checkAssetExist over that
 * function's source lines. Both prefix lists come from rule options split on ';' by
 * DevTestCheckUtil, and both checks report with the DT_1 description, so one function can yield
 * several defects.
 */
package com.huawei.codebot.analyzer.cxx.dt;

import static com.huawei.codebot.analyzer.cxx.dt.constant.DevTestSpecificationConstant.DT_1;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.dt.util.DevTestCheckUtil;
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

import org.apache.commons.lang3.StringUtils;

/**
 * DT.1:Adequate result check
 */
public class DevTestResultCheck extends CxxGenericDefectFixer {

    /**
     * Both options are read once at class load, and each holds one or more prefixes separated by
     * ';'.
     */
    private static final String POST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_DT_RESULT_CHECK.name(), "dt_post_func_config",
            "dt_post_test");

    private static final String ASSET_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_DT_RESULT_CHECK.name(), "dt_asset_func_config", "dt_asset");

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

        checkResult(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * DT.1:Adequate result check
     *
     * @param fileModel fileModel
     */
    private void checkResult(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> funcSet = TestCaseCheckUtil
                .getFunctionSet(fileModel.getAstTranlationUnit());
        // An empty function set ends the check with no defect.
        if (CollectionUtils.isEmpty(funcSet)) {
            return;
        }

        List<String> codes = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo : funcSet) {
            int startLine = functionInfo.getStartLine();
            int endLine = functionInfo.getEndLine();
            String funcName = functionInfo.getFuncName();
            // 断言检查后处理函数中的检查结果
            if (DevTestCheckUtil.isDevTestPostFunc(funcName, POST_FUNC_CONFIG)) {
                checkPrintExist(startLine, endLine, codes);
                checkAssetExist(startLine, endLine, codes);
            }
        }
    }

    /**
     * 后处理函数中存在print函数
     *
     * @param startLine startLine
     * @param endLine   endLine
     * @param codes     codes
     */
    private void checkPrintExist(int startLine, int endLine, List<String> codes) {
        for (int i = startLine - 1; i < endLine; i++) {
            String code = codes.get(i);
            // This is a plain substring test, so every line containing printf( is reported, one
            // defect per line, including snprintf( calls, comments and string text.
            if (StringUtils.isNotEmpty(code) && code.contains("printf(")) {
                saveDefectInstance(i + 1, getFixerInfo().description);
            }
        }
    }

    /**
     * 后处理函数中不存在断言
     *
     * @param startLine startLine
     * @param endLine   endLine
     * @param codes     codes
     */
    private void checkAssetExist(int startLine, int endLine, List<String> codes) {
        boolean hasAssetFunc = false;
        // Stops at the first line whose trimmed text starts with a configured assertion prefix;
        // one such line anywhere in the function is enough.
        for (int i = startLine - 1; i < endLine; i++) {
            String code = codes.get(i);
            if (StringUtils.isNotEmpty(code) && DevTestCheckUtil.isAssetFunc(code,
                    ASSET_FUNC_CONFIG)) {
                hasAssetFunc = true;
                break;
            }
        }
        // A single defect covers the whole function and is placed at its start line.
        if (!hasAssetFunc) {
            saveDefectInstance(startLine, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited field, and shared by both checks as their
        // message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DT_RESULT_CHECK;
            info.description = DT_1;
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
