package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The backslash character should be used only for macro definitions.
 * <br>
 * Its use in macro definitions must be limited to:
 * <br><br>
 *         - concatenation of lines
 * <br>
 *         - identification of null statements in for, do-while,
 * <br>
 *         - while and if
 */
public class SuspiciousBackslashUsageChecker extends CxxGenericDefectFixer {
    /**
     * Matches a line that starts with "#define", has at least one character, then a backslash,
     * optional whitespace and a "//" comment, e.g. "#define A 1 \ // note". Continuation lines do
     * not start with "#define" and are never matched.
     */
    static final Pattern VIOLATED_MACRO_PATTERN = Pattern.compile("^#define.+\\\\[\\s]*//");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String code = fileModel.getFileContent();
        // Lines are split on "\n" only, so a trailing "\r" stays in the text. find() does not need
        // to reach the end of the line, so the "\r" does not stop a match.
        String[] codeList = code.split("\n");

        Integer codeSize = codeList.length;

        for (int i = 0; i < codeSize; i++) {// FOR:begin to traverse line
            String lineCode = codeList[i];
            if (VIOLATED_MACRO_PATTERN.matcher(lineCode).find()) {
                saveDefectInstance(i + 1, this.getFixerInfo().description);
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SUSPICIOUS_BACKSLASH_USAGE;
            info.description = "suspicious use of backslash.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
