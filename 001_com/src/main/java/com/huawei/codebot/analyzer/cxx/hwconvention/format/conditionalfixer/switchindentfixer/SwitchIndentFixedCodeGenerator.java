/*
 * Adapts the generic conditional fix pipeline to switch indentation by handing each step to an
 * IndentFixerCodeGenerator, while supplying its own defect ranges from the constructor. The
 * inherited pipeline calls the overridden hooks to get the ranges, mark the regions, run the
 * external formatter, parse the snippets and apply the common fix. All state shared between these
 * hooks lives in the single helper instance, which each hook reuses.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.switchindentfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces.IndentFixerCodeGenerator;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SwitchIndentFixedCodeGenerator extends CxxGenericFixedCodeGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SwitchIndentFixedCodeGenerator.class);

    private IndentFixerCodeGenerator indentFixerCodeGenerator;

    private List<Range> defectRanges;

    public SwitchIndentFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer, List<Range> defectRanges){
        super(conditionalFixer);
        this.defectRanges = defectRanges;

        // The helper gets an empty range list because generatorDefectRanges returns this
        // generator's own ranges.
        this.indentFixerCodeGenerator = new IndentFixerCodeGenerator(conditionalFixer,new ArrayList<>());
    }

    @Override protected List<Range> generatorDefectRanges() {

        // Returns the constructor's list itself, so later changes to it by the caller are seen
        // here.
        return this.defectRanges;
    }

    @Override
    protected List<String> setOnOffToCodeList(List<String> codeLists, List<Range> sortedDefectRangeList) {
        return this.indentFixerCodeGenerator.setFixedRegionToFile(codeLists,sortedDefectRangeList);
    }

    @Override
    protected List<String> callThirdToolToFix(String tempFilePathForFix, String contentWithOnOff) {
        try {
            // The helper steps run in this order: prepare it, write the marked content to the temp
            // file, format that file in place, read the result, then delete the temp files; the
            // lines must be read before the deletion.
            this.indentFixerCodeGenerator.initParams();
            this.indentFixerCodeGenerator.replaceContentTofile(contentWithOnOff, tempFilePathForFix);
            this.indentFixerCodeGenerator.callIndentFormater(tempFilePathForFix);
            List<String> fileLinesAfterFix = FileUtils.getFileLines(tempFilePathForFix);
            // The same temp path is passed for both path arguments.
            this.indentFixerCodeGenerator.deleteTmpFiles(tempFilePathForFix, tempFilePathForFix);
            return fileLinesAfterFix;
        } catch (IOException e) {
            logger.error("Delete files error: "+e.getMessage());
        }
        // Any IOException from the steps above ends here, so the caller gets an empty list of
        // fixed lines.
        return new ArrayList<>();
    }

    @Override
    public List<String> parseFixedContent(List<String> fixedCodeLinesWithOnOff, String lineBreak) {
        return this.indentFixerCodeGenerator.getFixedSnippetList(fixedCodeLinesWithOnOff,lineBreak);
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList,
        List<Range> sortedDefectRangeList,
        Map<Integer, Range> defectLineToRangeMap) {
        return super.doCommonFixProcess(fixedSnippetList,sortedDefectRangeList, defectLineToRangeMap);
    }
}
