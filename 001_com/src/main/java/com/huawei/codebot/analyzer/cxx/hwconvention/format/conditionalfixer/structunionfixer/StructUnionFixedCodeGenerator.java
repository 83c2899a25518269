/*
 * Supplies a fixed list of struct/union defect line ranges to the generic C/C++ fixed-code
 * generator. The list is given at construction, returned as the defect ranges, and the snippets
 * built for those ranges go through the base class's common fix process unchanged.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.structunionfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

@Deprecated
public class StructUnionFixedCodeGenerator extends CxxGenericFixedCodeGenerator {
    private List<Range> defectStructUnionRangeList;

    public StructUnionFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer,
                                        List<Range> defectStructUnionRangeList) {
        super(conditionalFixer);
        this.defectStructUnionRangeList = defectStructUnionRangeList;
    }

    @Override
    public List<Range> generatorDefectRanges() {
        // Returns the very list object passed to the constructor, so ranges the caller adds later
        // are also seen here.
        return defectStructUnionRangeList;
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList,
                                                     List<Range> sortedDefectRangeList,
                                                     Map<Integer, Range> defectLineToRangeMap) {
        return super.doCommonFixProcess(fixedSnippetList, sortedDefectRangeList, defectLineToRangeMap);
    }
}
