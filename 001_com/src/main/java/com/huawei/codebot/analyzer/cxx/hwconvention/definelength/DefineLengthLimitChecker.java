/*
 * Flags multi-line function-like macros whose length exceeds a threshold of 10. check strips
 * comments into an array of lines and finds each #define with a parameter list whose first line
 * ends in a backslash. It follows the continuation lines, measures the span with
 * CxxCodeUtils.getAbsoluteLength and saves a defect at the macro's first line, with the measured
 * length appended to the message.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.definelength;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefineLengthLimitChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(DefineLengthLimitChecker.class);
    private static Integer threshold = 10;
    private static final String EXTRA_MESSAGE = "Macro define has %d lines.";

    private void check(CxxFileModel fileModel) {
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    private void check(String code, IASTTranslationUnit translationUnit) {
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "");
        Integer codeSize = codeList.length;
        // The loop stops two lines short so that codeList[i + 1] and codeList[i + 2] stay in
        // bounds; a macro starting on either of the last two lines is therefore never checked. A
        // macro start must be followed by two lines that are not preprocessor directives.
        for (int i = 0; i < codeSize - 2; i++) {
            Integer start = i;
            if (Pattern.matches("^\\s*#define\\s*\\w+\\(.*\\\\\\s*$", codeList[i]) && !Pattern.matches("\\s*#.*", codeList[i + 1]) && !Pattern.matches("\\s*#.*", codeList[i + 2])) {
                for (; i < codeSize && Pattern.matches(".*\\\\\\s*$", codeList[i]); i++);
                Integer end = i;
                Integer absoluteLength = CxxCodeUtils.getAbsoluteLength(codeList, start, end);
                if (absoluteLength > threshold) {
                    String defectMsg = getFixerInfo().getDescription() + String.format(Locale.ROOT, EXTRA_MESSAGE, absoluteLength);
                    // start is 0-based, so one is added to give the reported line number.
                    saveDefectInstance(start + 1, 1, defectMsg);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DEFINE_LENGTH_LIMIT;
            info.description = "Ensure that function-like macros contain no more than 10 lines (not including blank lines and comments).";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
