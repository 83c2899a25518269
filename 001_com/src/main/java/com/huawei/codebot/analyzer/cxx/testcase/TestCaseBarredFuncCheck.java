/*
 * Reports each source line that contains one of the configured barred function calls, by default
 * "system(", unless isComment finds that line covered by the file's comment map. Lines come from
 * the original file text rather than the AST, so matching is done line by line on the raw text.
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

/**
 * TC_BARRED_FUN ：禁止使用指定函数检查
 *
 */
public class TestCaseBarredFuncCheck extends CxxGenericDefectFixer {
    /**
     * getFuncFromConfig turns this option into the list of barred functions that is matched
     * against each line.
     */
    private static final String C_RULE_ID_TC_BARRED_FUNCTION_CONFIG = CXXRuleOptions
        .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_BARRED_FUNCTION_CHECK.name(), "barredFunction", "system(");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkBarredFunc(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查禁止使用的函数
     * 1：获取代码中的注释信息
     * 2：获取代码并匹配禁止使用的函数
     * 3：代码中有禁用函数，当前行号未存在于comment中，报告缺陷
     *
     * @param fileModel 文件model
     */
    private void checkBarredFunc(CxxFileModel fileModel) {
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        List<String> lineCodes = fileModel.getOriginalFileLines();
        List<String> barredFunctions = TestCaseCheckUtil.getFuncFromConfig(C_RULE_ID_TC_BARRED_FUNCTION_CONFIG);

        int size = lineCodes.size();
        // Index i is 0-based; i + 1 turns it into the 1-based line number used by the comment map
        // and by defect records.
        for (int i = 0; i < size; i++) {
            String code = lineCodes.get(i);
            // Each barred function is tested on its own, so a line holding two different barred
            // calls can be reported twice.
            for (String barredFunc : barredFunctions) {
                if(TestCaseCheckUtil.containsTargetFunc(code,barredFunc)){
                    checkIsComment(i + 1, commentLineMap);
                }
            }
        }
    }

    private void checkIsComment(int currentLine, Map<Integer, Integer> commentLineMap) {
        // A line that isComment reports as commented is skipped, so a call that appears only
        // inside a comment gives no defect.
        if (!TestCaseCheckUtil.isComment(currentLine, commentLineMap)) {
            saveDefectInstance(currentLine,getFixerInfo().description);
        }

    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_BARRED_FUNCTION_CHECK;
            info.description = "TRUST.5.9:Preferential use of libraries across operating systems platforms.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
