/*
 * Reports every macro definition whose replacement text contains the # or ## preprocessor
 * operator. detectDefectsForFileModel reads each macro's expansion and tests it with sharpCount.
 * When that returns true, it saves a defect at the macro's starting line; getFixerInfo lazily
 * supplies the rule type and description.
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

public class SharpSymbolUseChecker extends CxxGenericDefectFixer {

    /**
     * A single # also matches the first character of ##, so this one pattern catches both
     * operators.
     */
    private static Pattern sharpSinglePattern = Pattern.compile("#");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();

        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            // The expansion is the replacement text after the name and parameter list: for #define
            // STR(x) #x it is "#x", and for #define CAT(a,b) a ## b it is "a ## b".
            String expansion = macroDefinition.getExpansion();
            if (sharpCount(expansion)) {
                int startLine = macroDefinition.getFileLocation().getStartingLineNumber();
                String defectMsg = "The # and ## operators should not be used definition.";
                saveDefectInstance(startLine, defectMsg);
            }
        }
        return  getCurrentFileDefectInstances();
    }

    /**
     * Returns true as soon as any # is found; no count is kept.
     */
    private boolean sharpCount(String expansion) {
        Matcher singleMatcher = sharpSinglePattern.matcher(expansion);
        if (singleMatcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_NO_USE_SHARP_SYMBOL;
            fixerInfo.description = "The # and ## operators should not be used definition.";
        }
        return fixerInfo;
    }
}
