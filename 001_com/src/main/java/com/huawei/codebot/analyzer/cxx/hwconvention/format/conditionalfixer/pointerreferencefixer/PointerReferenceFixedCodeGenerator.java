package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.pointerreferencefixer;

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
public class PointerReferenceFixedCodeGenerator extends CxxGenericFixedCodeGenerator {
    public PointerReferenceFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        super(conditionalFixer);
    }

    @Override
    public List<DefectInstance> generateFixedDefectInstances() {
        return super.generateFixedDefectInstances();
    }

    /**
     * return a list that contains all the fixed defects in the file under test, including the original code
     *
     * @param fixedSnippetList local result of the generated code
     * @param sortedDefectRangeList sorted defect range
     * @param defectLineToRangeMap map range to defect line number
     * @return global result of the generated code
     */
    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList, List<Range> sortedDefectRangeList,
            Map<Integer, Range> defectLineToRangeMap) {
        // Snippets and ranges are paired by position, so if the sizes differ no snippet can be
        // matched to its range and nothing is fixed.
        if (sortedDefectRangeList.size() != fixedSnippetList.size()) {
            // error occurred
            return new ArrayList<>();
        }

        // store the modified defect position interval to avoid repeated modification of the same defect
        List<Range> finishedRanges = new ArrayList<>();
        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);
            // Several defect instances can fall in one range, but only the first instance of each
            // range has its line rewritten.
            if (finishedRanges.contains(defectRange)) {
                continue;
            }
            finishedRanges.add(defectRange);

            // The two lists share one order, so the range's index is also the index of its
            // snippet.
            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);
            String fixedContent = fixedSnippetList.get(defectSnippetOrder);

            // calc target line
            String defectLine = conditionalFixer.getCurrentFileModel().getFileLines().get(mainBuggyLine - 1);
            // Each entry holds [spaces before, spaces after] for one '*' or '&' in the snippet, in
            // the order they appear.
            List<List<Integer>> spacePairList = new ArrayList<>();

            // extract the spaces around the pointer from fixedContent
            char[] fixedCharArray = fixedContent.toCharArray();
            int continuousSpace = 0;
            boolean aroundPointer = false;
            for (int idx = 0; idx < fixedCharArray.length; idx++) {
                char c = fixedCharArray[idx];
                if (c == ' ') {
                    continuousSpace++;
                } else if (c == '*' || c == '&') {
                    // A symbol right after another, as in "**", closes the previous pair with the
                    // spaces between them, which is 0 here.
                    if (aroundPointer) {
                        // end adjacent space judgment
                        spacePairList.get(spacePairList.size() - 1).add(continuousSpace);
                        continuousSpace = 0;
                    }
                    // A symbol as the last character gets an after-count of 0 and ends the scan,
                    // so its pair still has both entries.
                    if (idx == fixedCharArray.length - 1) {
                        // reach segment end
                        List<Integer> spacePair = new ArrayList<>();
                        spacePair.add(continuousSpace);

                        // segment end, number of spaces behind the pointer assigned 0
                        spacePair.add(0);
                        spacePairList.add(spacePair);
                        break;
                    }
                    // maybe multiple continuous * be met
                    // and the second pointer not in front of the continuous *
                    List<Integer> spacePair = new ArrayList<>();
                    spacePair.add(continuousSpace);
                    spacePairList.add(spacePair);
                    continuousSpace = 0;
                    aroundPointer = true;
                } else {
                    if (aroundPointer) {
                        // length of the spaces behind the pointer added to the storage list
                        spacePairList.get(spacePairList.size() - 1).add(continuousSpace);
                        aroundPointer = false;
                    }
                    continuousSpace = 0;
                }
            }

            // get the modified line which delete spaces around the pointer
            defectLine = defectLine.replaceAll("\\s*\\*\\s*", "*");
            defectLine = defectLine.replaceAll("\\s*\\&\\s*", "&");
            char[] defectCharArray = defectLine.toCharArray();
            StringBuilder fixedLine = new StringBuilder();
            int pairIndex = 0; // points to the position of the current pointer in the defective line
            // start modification
            for (int idx = 0; idx < defectCharArray.length; idx++) {
                char c = defectCharArray[idx];
                if (c == '*' || c == '&') {
                    // The n-th symbol in the line uses the n-th pair. The line must have no more
                    // '*' or '&' than the snippet, or get throws IndexOutOfBoundsException.
                    int spaceCountBefore = spacePairList.get(pairIndex).get(0);
                    int spaceCountAfter = spacePairList.get(pairIndex).get(1);
                    // A new char array is zero-filled, so replacing "\0" gives exactly n spaces,
                    // and n = 0 gives an empty string.
                    String spaceBefore = new String(new char[spaceCountBefore]).replace("\0", " ");
                    String spaceAfter = new String(new char[spaceCountAfter]).replace("\0", " ");
                    fixedLine.append(spaceBefore);
                    fixedLine.append(c);
                    fixedLine.append(spaceAfter);

                    // point to the next pointer
                    pairIndex++;
                } else {
                    fixedLine.append(c);
                }
            }

            // perform the repair - replace with the new line
            CxxCodeUtils.updateLine(instance, instance.getMainBuggyLineNumber(), fixedLine.toString());
            fixedDefectInstances.add(instance);
        }
        return fixedDefectInstances;
    }
}
