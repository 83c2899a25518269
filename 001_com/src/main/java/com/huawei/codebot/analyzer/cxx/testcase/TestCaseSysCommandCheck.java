/*
 * Reports each line of a .c file that calls system( outside every comment, using TRUST.5.7 as the
 * message. detectDefectsForFileModel filters by file type. checkSysCommandFunc builds the comment
 * line ranges once and scans the raw source lines with containsTargetFunc. isComment records a
 * defect when a matching line lies outside all ranges.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.constant.CharacterConstant;
import com.huawei.codebot.analyzer.cxx.testcase.constant.TestCaseCodeSpecificationConstant;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

public class TestCaseSysCommandCheck extends CxxGenericDefectFixer {


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }

        checkSysCommandFunc(fileModel);

        return getCurrentFileDefectInstances();
    }

    private void checkSysCommandFunc(CxxFileModel fileModel) {
        Map<Integer, Integer> commentMap = TestCaseCheckUtil.getCommentMap(fileModel);

        List<String> lineCodes = fileModel.getOriginalFileLines();

        // List indices are 0-based while parser line numbers are 1-based, hence i + 1 below; each
        // matching line yields at most one defect.
        for (int i = 0, size = lineCodes.size(); i < size; i++) {
            String currentCode = lineCodes.get(i);
            // Example: '    system("ls");' matches because whitespace precedes the call, while
            // 'mysystem(x)' and 'x=system(c)' do not.
            boolean contains = TestCaseCheckUtil.containsTargetFunc(currentCode, CharacterConstant.SYS_COMMAND_FUNC);
            if (contains) {
                isComment(i + 1, commentMap);
            }
        }
    }

    /**
     * Returns nothing despite the name; it saves the defect itself for a line outside every
     * comment.
     */
    private void isComment(int codeLine, Map<Integer, Integer> commentMap) {
        boolean comment = TestCaseCheckUtil.isComment(codeLine, commentMap);
        if (!comment) {
            saveDefectInstance(codeLine, this.getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused from the inherited field.
        if (this.fixerInfo == null) {
            this.fixerInfo = new FixerInfo();
            this.fixerInfo.type = DefectFixerType4C.C_RULE_ID_TC_SYS_COMMAND_CHECK;
            this.fixerInfo.description = TestCaseCodeSpecificationConstant.TRUST_5_7;
        }
        return this.fixerInfo;
    }


}
