/*
 * Reports macro definitions whose replacement text uses the # and ## operators more than once in
 * total. detectDefectsForFileModel feeds each macro's expansion to sharpCount. When that returns
 * true, it saves a defect at the macro's starting line; getFixerInfo lazily supplies the rule type
 * and description.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;

public class SharpSymbolUseTimesChecker extends CxxGenericDefectFixer {
    /**
     * Matches do not overlap, so "####" counts as two ## occurrences.
     */
    private static Pattern sharpDoublePattern = Pattern.compile("##");
    private static Pattern sharpSinglePattern = Pattern.compile("#");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();

        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            String expansion = macroDefinition.getExpansion();
            if (sharpCount(expansion)) {
                int startLine = macroDefinition.getFileLocation().getStartingLineNumber();
                String defectMsg = "There shall be at most one occurrence of the # or ## operators in a single macro";
                saveDefectInstance(startLine, defectMsg);
            }
        }
        return  getCurrentFileDefectInstances();
    }

    /**
     * Counts ## first, then every #, and derives the number of single # operators by subtraction.
     * For example, "#a ## b" gives one ## and three #, so 3 - 2 = 1 single; neither count alone
     * exceeds 1, but 1 + 1 = 2 is reported. "a ## b" gives one ## and 2 - 2 = 0 singles, a total
     * of 1, which is not reported.
     */
    private boolean sharpCount(String expansion) {
        Matcher doubleMatcher = sharpDoublePattern.matcher(expansion);
        int countDouble = 0;
        while (doubleMatcher.find()) {
            countDouble++;
        }
        // Two or more ## already exceed the limit, so counting single # is skipped.
        if (countDouble > 1) {
            return true;
        }
        Matcher singleMatcher = sharpSinglePattern.matcher(expansion);
        int countSingle = 0;
        while (singleMatcher.find()) {
            countSingle++;
        }

        // each ## was also counted as two single #
        countSingle -= countDouble * 2;
        if (countSingle > 1) {
            return true;
        }

        // Catches the mixed case of one # plus one ##, which neither earlier test reports.
        if (countDouble + countSingle > 1) {
            return true;
        }

        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_SHARP_SYMBOL_USE_TIMES;
            fixerInfo.description = "There shall be at most one occurrence of the # or ## operators in a single macro.";
        }
        return fixerInfo;
    }
}
