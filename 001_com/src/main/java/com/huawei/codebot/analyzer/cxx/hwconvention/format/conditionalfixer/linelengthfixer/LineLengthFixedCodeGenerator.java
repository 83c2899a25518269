/*
 * Builds the one-click fixes for line-length defects by pairing each defect with the fixed snippet
 * for its range; the shared generator base class drives the flow and calls generateFixedCode with
 * the snippets and ranges.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.linelengthfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineLengthFixedCodeGenerator extends CxxGenericFixedCodeGenerator {
    public LineLengthFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        super(conditionalFixer);
    }

    @Override
    public List<DefectInstance> generateFixedDefectInstances() {
        return super.generateFixedDefectInstances();
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList, List<Range> sortedDefectRangeList,
                                                     Map<Integer, Range> defectLineToRangeMap) {
        // Snippets are matched to ranges by position, so both lists must be the same length;
        // otherwise no fix is produced.
        if (sortedDefectRangeList.size() != fixedSnippetList.size()) {
            return new ArrayList<>();
        }

        List<Range> finishedRanges = new ArrayList<>();
        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);
            // Several defects can fall in one range; only the first one seen carries that range's
            // fix, and the others are left out of the result.
            if (finishedRanges.contains(defectRange)) continue;
            finishedRanges.add(defectRange);
            // Position of the defect range in the sorted range list, which matches the fixed snippet list
            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);
            String fixedContent = fixedSnippetList.get(defectSnippetOrder);
            CxxCodeUtils.updateLine(instance, instance.getMainBuggyLineNumber(), fixedContent);
            fixedDefectInstances.add(instance);
        }

        return fixedDefectInstances;

    }
}
