/*
 * Flags lines inside multi-line #define bodies that begin with return, goto, continue or break,
 * unless the #define line itself mentions one of those words in upper case.
 * detectDefectsForFileModel first stores the file model, because dealCode later needs it for the
 * column lookup. It then runs check over the lines from CxxCodeUtils.removeComment and returns the
 * defects saved through the inherited base class.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.keywordindefine;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordInDefineChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(KeywordInDefineChecker.class);

    /**
     * The keyword must open the line after optional whitespace and stand as a whole word, so
     * "returnValue = 1" does not match.
     */
    private static final Pattern KEYWORD_PATTERN = Pattern
            .compile("^\\s*return\\b|^\\s*goto\\b|^\\s*continue\\b|^\\s*break\\b");
    /**
     * Set by detectDefectsForFileModel before check runs, and read by dealCode for the start
     * column.
     */
    private CxxFileModel cxxFileModel;

    private void check(CxxFileModel fileModel) {
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    private void check(String code, IASTTranslationUnit translationUnit) {
        // Array index i corresponds to source line i+1, which dealCode relies on when it saves a
        // defect.
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "");
        Integer codeSize = codeList.length;
        String macroName = "";

        for (int i = 0; i < codeSize; i++) {
            if (Pattern.matches("#define.*\\\\\\s*$", codeList[i])) {
                macroName = codeList[i];
                while (i < codeSize && Pattern.matches(".*\\\\\\s*$", codeList[i])) {
                    i++;
                    dealCode(i, codeList, macroName, KEYWORD_PATTERN);
                }
            }

        }
    }

    private void dealCode(int index, String[] codeList, String macroName, Pattern keywordPt) {
        // The index can run one past the end when the last line of the file ends in a backslash.
        if (index < codeList.length) {
            Matcher mt = keywordPt.matcher(codeList[index]);
            // A macro is exempt when its #define line contains RETURN, GOTO, CONTINUE or BREAK,
            // found by a case-sensitive substring test on the whole line.
            if (mt.find() && !containName(macroName)) {
                String defectMsg = getFixerInfo().getDescription();

                // Converts the 0-based array index to the 1-based line number the file model uses.
                saveDefectInstance(index + 1, cxxFileModel.getNonSpaceStartColumn(index + 1), defectMsg);
            }
        }
    }

    private boolean containName(String str) {
        if (str.contains("RETURN") || str.contains("GOTO") || str.contains("CONTINUE") || str.contains("BREAK")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first use and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_KEYWORD_IN_DEFINE;
            info.description =
                    "Exercise caution when you use the statements such as return, goto, continue, and break in a function-like macro definition.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
