/*
 * Flags a line made only of optional leading whitespace and one backslash when the preceding line
 * does not end in a backslash, that is, a stray line-continuation character.
 * detectDefectsForFileModel scans lines by zero-based index. It skips every line inside a macro
 * definition, as gathered by getAllMacroLinesIndex, and reports on the one-based line number.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;

public class RedundantCharChecker extends CxxGenericDefectFixer {
    
    private static final String REDUNDANT_CAHR ="\\";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        List<String>codeList = fileModel.getFileLines();
        Set<Integer> allMacroLineIndex = getAllMacroLinesIndex(fileModel);
        String preLine="";
        for (int index = 0; index < codeList.size(); index++) {
            if (allMacroLineIndex.contains(index)) {
                continue;
            }
            // When the previous line belongs to a macro, preLine keeps its older value instead of
            // taking the macro's text. On the first line it stays empty.
            if (index - 1 >= 0 && !allMacroLineIndex.contains(index - 1)) {
                    preLine = codeList.get(index - 1);
            }
            String curLine = codeList.get(index);
            boolean isPreLineEndWithBackSlash = preLine.trim().endsWith(REDUNDANT_CAHR);
            // The whole line must match. Spaces followed by a single backslash count, but a space
            // after the backslash or any other text on the line does not.
            boolean isCurLineRedundant = Pattern.matches("\\s*\\\\",curLine);
            if (isCurLineRedundant && !isPreLineEndWithBackSlash) {
                String defectMsg =  String.format(Locale.ROOT, " Redundant char '%s'.",curLine.trim());
               saveDefectInstance(index + 1, defectMsg);
            }
        }
        return getCurrentFileDefectInstances();
    }

    private Set<Integer> getAllMacroLinesIndex(CxxFileModel fileModel) {
        Set<Integer> macroAllStrLine = new HashSet<Integer>();
        for (IASTPreprocessorMacroDefinition definition : fileModel.getAstTranlationUnit().getMacroDefinitions()) {
            // CDT line numbers start at 1, so subtracting 1 aligns them with the list indexes.
            // Every line from the first to the last of a multi-line definition is marked.
            int startlineIndex = definition.getFileLocation().getStartingLineNumber() - 1;
            int endlineIndex = definition.getFileLocation().getEndingLineNumber() - 1;
            for (int i = startlineIndex; i <= endlineIndex; i++) {
                macroAllStrLine.add(i);
            }
        }
        return macroAllStrLine;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_REDUNDANT_CHAR;
            fixerInfo.description = "The indicated character char is redundant and can be eliminated from the input source.";
        }
        return fixerInfo;
    }
}
