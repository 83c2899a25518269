/*
 * Rewrites each defective preprocessor line by giving its trimmed original text the leading spaces
 * of the fixed snippet generated for its defect range. generateFixedCode walks the current file's
 * defect instances and maps each main buggy line to its range, skipping ranges already handled. It
 * takes the snippet at that range's position in the sorted range list and writes the rebuilt line
 * into the instance.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.precompileindentfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generator for generating fixed defect instances based on generated fixed code snippet
 */
@Deprecated
public class PrecompileIndentFixedCodeGenerator extends CxxGenericFixedCodeGenerator {
    public PrecompileIndentFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        super(conditionalFixer);
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList, List<Range> sortedDefectRangeList,
            Map<Integer, Range> defectLineToRangeMap) {
        // Snippets and sorted ranges are paired by index, so a size mismatch returns no fixed
        // instances at all.
        if (sortedDefectRangeList.size() != fixedSnippetList.size()) {
            // error occurred
            return new ArrayList<>();
        }

        List<DefectInstance> fixedDefectInstances = new ArrayList<>();

        // store the modified defect position interval to avoid repeated modification of the same defect
        List<Range> finishedRanges = new ArrayList<>();

        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);

            // defect has been modified, continue to next one
            if (finishedRanges.contains(defectRange)) {
                continue;
            }

            // Only the first instance whose line maps to a range is updated and returned; later
            // instances in the same range are dropped.
            finishedRanges.add(defectRange);

            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);

            String fixedContent = fixedSnippetList.get(defectSnippetOrder);
            String targetFixedLineStr = calcTargetLineStrAfterFixed(fixedContent, mainBuggyLine);
            CxxCodeUtils.updateLine(instance, mainBuggyLine, targetFixedLineStr);
            fixedDefectInstances.add(instance);
        }
        return fixedDefectInstances;
    }

    private String calcTargetLineStrAfterFixed(String fixedContent, int mainBuggyLine) {
        // Line numbers are 1-based while the file line list is 0-based.
        String oriLineStr = conditionalFixer.getCurrentFileModel().getFileLines().get(mainBuggyLine - 1);
        String indentStrAfterFixed = calcDefectLineIndentStrAfterFixed(fixedContent);

        // the fixed line keeps no trailing whitespace of the original line
        return indentStrAfterFixed + oriLineStr.trim();
    }

    /**
     * Copies only the leading ' ' characters and stops at the first other character, so a tab ends
     * the indent; for example "    #endif" gives four spaces and "\t#endif" gives an empty string.
     */
    private String calcDefectLineIndentStrAfterFixed(String fixedContent) {
        StringBuilder indentSb = new StringBuilder();
        for (char chr : fixedContent.toCharArray()) {
            if (chr != ' ') {
                break;
            }
            indentSb.append(chr);
        }
        return indentSb.toString();
    }
}
