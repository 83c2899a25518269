/*
 * Flags each source line on which #define is followed, in order, by an opening and a closing
 * parenthesis, then a #, then ##. check matches every line of the file against
 * STRING_BEFORE_MACRO. It saves a defect for each full-line match, using the 1-based line number.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringizeBeforeMacroChecker extends CxxGenericDefectFixer {

    /**
     * matches() must cover the whole line. "#define CAT(a,b) #a ## b" matches, while "#define
     * C(a,b) a##b" lacks a separate # before the ## and does not.
     */
    private static final Pattern STRING_BEFORE_MACRO = Pattern.compile(
            "(.*)(#define)(.*)(\\()(.*)(\\))(.*)(#)(.*)(##)(.*)");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        List<String> fileCodes = fileModel.getFileLines();
        for (int i = 0; i < fileCodes.size(); i++) {
            Matcher matcher = STRING_BEFORE_MACRO.matcher(fileCodes.get(i));
            if (matcher.matches()) {
                saveDefectInstance(i + 1, this.getFixerInfo().description);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_OPERATOR_BEFORE_MACRO;
            info.description = "string before macro.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
