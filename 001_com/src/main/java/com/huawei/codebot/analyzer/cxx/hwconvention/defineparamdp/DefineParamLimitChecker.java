/*
 * Flags function-like macros that declare more than five parameters. check makes two passes over
 * the comment-stripped lines. The first pass finds multi-line macros and lets checkAndGetEnd
 * follow their backslash continuations and report them. The second pass tests single-line macros
 * whose last non-space character is not a backslash. Both passes hand the macro lines to
 * hasExcessParam, which counts the commas inside the parameter list.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.defineparamdp;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class DefineParamLimitChecker extends CxxGenericDefectFixer {

    private static final int MAX_PARAM_NUM = 5;
    /**
     * Lines longer than this are skipped before any regular expression runs on them.
     */
    private static final int MAX_LENGTH_TO_CHECK = 1000;
    private static final String LEFT_PARENTHESIS = "(";
    private static final String RIGHT_PARENTHESIS = ")";
    private static final String COMMA = ",";
    private static final Pattern MULTI_LINE_MACRO_FUNC_START = Pattern.compile("^\\s*#define\\s*\\w+\\(.*\\\\\\s*$");
    private static final String NEWLINE_CHARACTER = "\\";
    private static final Pattern MACRO = Pattern.compile("\\s*#.*");
    private static final Pattern SINGLE_LINE_MACRO_FUNC = Pattern.compile("^\\s*#define\\s*\\w+\\(.*[^\\s\\\\]\\s*$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    private void check(String code, IASTTranslationUnit translationUnit) {
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "");
        int codeSize = codeList.length;
        // The bound keeps i + 2 in range. A multi-line macro start also needs its next two lines
        // not to be preprocessor directives.
        for (int i = 0; i < codeSize - 2; i++) {
            if (codeList[i].length() <= MAX_LENGTH_TO_CHECK
                    && codeList[i + 1].length() <= MAX_LENGTH_TO_CHECK
                    && codeList[i + 2].length() <= MAX_LENGTH_TO_CHECK) {
                if (MULTI_LINE_MACRO_FUNC_START.matcher(codeList[i]).matches()

                        && !MACRO.matcher(codeList[i + 1]).matches() && !MACRO.matcher(codeList[i + 2]).matches()) {
                    // Jumps to the macro's last line, so the loop's i++ resumes after it and its
                    // continuation lines are not scanned again.
                    i = checkAndGetEnd(codeList, codeSize, i);
                }
            }

        }

        for (int i = 0; i < codeSize; i++) {
            if (codeList[i].length() > MAX_LENGTH_TO_CHECK) {
                continue;
            }

            if (StringUtils.isBlank(codeList[i])) {
                continue;
            }

            // SINGLE_LINE_MACRO_FUNC rejects a trailing backslash, so multi-line starts handled in
            // the first pass are not reported twice. ArrayUtils.toArray wraps the line as a
            // one-element array.
            if (SINGLE_LINE_MACRO_FUNC.matcher(codeList[i]).matches()
                    && hasExcessParam(ArrayUtils.toArray(codeList[i]))) {
                saveDefectInstance(i + 1, getFixerInfo().description);
            }
        }
    }


    private int checkAndGetEnd(String[] codeList, int codeSize, int start) {
        int end = start;
        // end stops on the first line that does not end in a backslash once trailing whitespace is
        // stripped, which is the macro's final line.
        while (end < codeSize) {
            if (codeList[end].length() > MAX_LENGTH_TO_CHECK) {
                // An overlong continuation line ends the scan, and the macro is not reported.
                return end;
            }
            if (StringUtils.stripEnd(codeList[end], null).endsWith(NEWLINE_CHARACTER)) {
                end++;
            } else {
                break;
            }
        }
        // The upper bound of copyOfRange is exclusive, hence end + 1 to include the final line.
        if (hasExcessParam(Arrays.copyOfRange(codeList, start, end + 1))) {
            saveDefectInstance(start + 1, getFixerInfo().description);
        }
        return end;
    }

    /**
     * Returns true when the parameter list holds five or more commas, that is, six or more
     * parameters. For example, "#define F(a,b,c,d,e) x" has four commas and passes, while adding f
     * gives five commas and is flagged.
     */
    private boolean hasExcessParam(String[] macroFunctionCode) {
        int count = 0;
        int start = macroFunctionCode[0].indexOf(LEFT_PARENTHESIS);
        // If the first line closes the list, only the text between its first '(' and first ')' is
        // counted. Otherwise commas are summed line by line until a line containing ')', which is
        // counted only up to that ')'.
        if (macroFunctionCode[0].contains(RIGHT_PARENTHESIS)) {
            int end = macroFunctionCode[0].indexOf(RIGHT_PARENTHESIS);
            count = StringUtils.countMatches(macroFunctionCode[0].substring(start + 1, end), COMMA);
        } else {
            count = StringUtils.countMatches(macroFunctionCode[0].substring(start + 1), COMMA);
            for (int i = 1; i < macroFunctionCode.length; i++) {
                if (macroFunctionCode[i].contains(RIGHT_PARENTHESIS)) {
                    int end = macroFunctionCode[i].indexOf(RIGHT_PARENTHESIS);
                    count += StringUtils.countMatches(macroFunctionCode[i].substring(0, end), COMMA);
                    break;
                } else {
                    count += StringUtils.countMatches(macroFunctionCode[i], COMMA);
                }
            }
        }
        return count >= MAX_PARAM_NUM;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DEFINE_PARAM_LIMIT_DP;
            info.description = "Ensure that function-like macros have no more than 5 params ";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
