/*
 * Reports a test source file whose process function has no comment ending on the line directly
 * above it. detectDefectsForFileModel first filters files with TestCaseCheckUtil.checkFileType.
 * checkComment then maps function names to start lines and asks
 * TestCaseCheckUtil.checkProcessFunction for a line using the configured option. Finally it scans
 * the file's comments for one that ends just before that line; a miss is saved with the DT_2
 * description from getFixerInfo.
 */
package com.huawei.codebot.analyzer.cxx.dt;

import static com.huawei.codebot.analyzer.cxx.dt.constant.DevTestSpecificationConstant.DT_2;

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
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * DT.2:Use Case Header Comment Specification
 */
public class DevTestProcessFunctionCommentCheck extends CxxGenericDefectFixer {

    /**
     * Read once when the class loads, so later option changes are not seen; it is looked up under
     * this rule's id and the key dt_post_func_config.
     */
    private static final String POST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_DT_PROCESS_FUNCTION_COMMENT_CHECK.name(), "dt_post_func_config",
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

        // 检查文件的注释
        checkComment(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * DT.2:Use Case Header Comment Specification.
     *
     * @param fileModel fileModel
     */
    private void checkComment(CxxFileModel fileModel) {
        // The merge function keeps the start line met first when two functions share a name;
        // without it toMap would throw IllegalStateException on the duplicate.
        Map<String, Integer> funcMap = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit())
                .stream()
                .collect(Collectors.toMap(FunctionInfo::getFuncName, FunctionInfo::getStartLine,
                        (key1, key2) -> key1));
        int line = TestCaseCheckUtil.checkProcessFunction(funcMap, POST_FUNC_CONFIG);
        // A result of -1 means there is no line to check, so the file passes with no defect.
        if (line == -1) {
            return;
        }

        boolean pass = false;
        for (IASTComment comment : TestCaseCheckUtil.getComments(fileModel)) {
            int endingLineNumber = comment.getFileLocation().getEndingLineNumber();
            if (endingLineNumber == line - 1) {
                pass = true;
                break;
            }
        }
        if (!pass) {
            saveDefectInstance(line, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited field; its description is the message for every
        // defect this checker saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DT_PROCESS_FUNCTION_COMMENT_CHECK;
            info.description = DT_2;
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
