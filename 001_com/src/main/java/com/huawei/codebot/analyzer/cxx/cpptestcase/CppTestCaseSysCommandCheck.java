/*
 * Flags each uncommented line of a test-case file that contains a system( call. checkerSys builds
 * the comment map and walks every original line of the file. It passes the 1-based number of each
 * matching line to isComment, which saves a defect unless the line is marked as a comment.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

/**
 * 规则描述：TRUST.5.7不要使用与操作系统平台有关的命令，请使用跨平台的方法
 * 检查未被注释的代码行中是否调用了system函数
 *
 */
public class CppTestCaseSysCommandCheck extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // A file that fails the type check is not scanned; the inherited defect list is returned
        // unchanged.
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkerSys(fileModel);
        return getCurrentFileDefectInstances();
    }


    /**
     * 检查函数
     * system函数
     *
     * @param fileModel
     */
    private void checkerSys(CxxFileModel fileModel) {
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        List<String> lineCodes = fileModel.getOriginalFileLines();
        int size = lineCodes.size();
        // Every line of the file is scanned, including code outside functions.
        for (int i = 0; i < size; i++) {
            String currentCode = lineCodes.get(i);
            //找到对应代码行，判断是否被注释
            if (TestCaseCheckUtil.containsTargetFunc(currentCode, "system(")) {
                // i is a 0-based index, so i + 1 turns it into the line number that the comment
                // map and the defect use.
                isComment(i + 1, commentLineMap);
            }
        }
    }

    /**
     * 判断当前行是否为注释
     *
     * @param codeLine
     * @param commentMap
     */
    private void isComment(int codeLine, Map<Integer, Integer> commentMap) {
        if (!TestCaseCheckUtil.isComment(codeLine, commentMap)) {
            saveDefectInstance(codeLine, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached; each defect carries this description.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_TC_SYS_COMMAND_CHECK;
            fixerInfo.description
                    = "TRUST.5.7:Do not use commands related to the operating system platform. Use the cross-platform method instead.";
        }
        return fixerInfo;
    }
}
