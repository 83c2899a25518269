/*
 * Turns fixed contents for defect ranges into replacement text for each defect's main line.
 * generateFixedCode pairs each instance of the current file with its range through the
 * line-to-range map, takes the content at that range's position in the sorted list, and writes it
 * with updateLine under the original line's indent. Multi-line contents are collapsed into one
 * line by fixCode, which relies on shouldAddSpaceAtTheEnd and the operator map to keep a space
 * between joined pieces.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.horizonspacefixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 横向空白缺陷的修复代码生成器：将多行修复结果按原缩进合并到缺陷行
 */
@Deprecated
public class SpaceFixedCodeGenerator extends CxxGenericFixedCodeGenerator {
    /**
     * Both the keys and their listed values are tested as line endings by shouldAddSpaceAtTheEnd.
     */
    private Map<String, List<String>> BINARY_OP;

    public SpaceFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer, Map<String, List<String>> BINARY_OP) {
        super(conditionalFixer);
        this.BINARY_OP = BINARY_OP;
    }
    
    @Override
    public List<DefectInstance> generateFixedDefectInstances() {
        return super.generateFixedDefectInstances();
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedContentList,
                                                     List<Range> sortedDefectRangeList,
                                                     Map<Integer, Range> defectLineToRangeMap) {
        // Contents are matched to ranges by position, so lists of different sizes give an empty
        // result.
        if (sortedDefectRangeList.size() != fixedContentList.size()){
            return new ArrayList<>();
        }
        CxxFileModel fileModel = conditionalFixer.getCurrentFileModel();
        List<Range> finishedRanges = new ArrayList<>();
        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()){
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);
            // Several instances may share one range; only the first one seen gets the fix, and
            // later ones are skipped.
            if (finishedRanges.contains(defectRange)) {
                continue;
            }else{
                finishedRanges.add(defectRange);
            }

            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);
            String fixedContent = fixedContentList.get(defectSnippetOrder);
            String defectLine = fileModel.getFileLines().get(mainBuggyLine - 1);
            String indentOfDefectLine = CxxCodeUtils.getIndentStr(defectLine);

            // 若只有一行直接按原缩进替换
            if (!fixedContent.contains("\n")){
                // With indent "    " and fix "  x = 1;" the line becomes "    x = 1;"; this
                // instance is updated but not added to the returned list.
                String fixedContentWithOriginalIndent = indentOfDefectLine + fixedContent.replaceAll("^\\s*", "");
                CxxCodeUtils.updateLine(instance, instance.getMainBuggyLineNumber(), fixedContentWithOriginalIndent);
                continue;
            }

            // 多行修复处理逻辑
            String[] lines = fixedContent.split(fileModel.getLineBreak());
            String fixedCode = fixCode(indentOfDefectLine, lines);
            // 更新内容
            CxxCodeUtils.updateLine(instance, instance.getMainBuggyLineNumber(), fixedCode);
            fixedDefectInstances.add(instance);
        }
        return fixedDefectInstances;
    }

    /**
     * Returns all fixed lines joined with no separator; the first carries the original indent and
     * the others lose their leading whitespace.
     */
    private String fixCode(String indentOfDefectLine, String[] lines) {
        // 记录新缺陷行内容
        List<String> processedLines = new ArrayList<>();
        // 记录本轮缺陷修复需合并的行的索引
        List<Integer> lineIndexToJoin = new ArrayList<>();

        // 记录要拼行的行的索引
        for (int i = 1; i < lines.length; i++){
            // 按照断行后, 字符串需要拼接，如 A" \n "B
            if (lines[i-1].trim().endsWith("\"") && lines[i].trim().startsWith("\"")){
                lineIndexToJoin.add(i-1);
            }
            // 行尾为续行符 \ 的行需要拼接
            if (lines[i - 1].trim().endsWith("\\") ) {
                lineIndexToJoin.add(i - 1);
            }
        }

        // 修复原始缺陷代码行
        String firstFixedLineWithOriginalIndent = indentOfDefectLine + lines[0].replaceAll("^\\s*", "");
        processedLines.add(firstFixedLineWithOriginalIndent);
        // processedLines keeps one entry per input line, so processedLines.get(i - 1) is the
        // already processed form of lines[i - 1].
        for (int i = 1; i < lines.length; i++){
            // 拼接行缺陷处理
            if (lineIndexToJoin.contains(i - 1)) {
                // 字符串拼接：去掉上一行末尾的引号和本行开头的引号
                if (lines[i - 1].trim().endsWith("\"")) {
                    // For a = "abc" followed by   "def"; the quotes at the seam are dropped,
                    // giving a = "abcdef";.
                    String prevContent = processedLines.get(i - 1).replaceAll("\"\\s*$", "");
                    String curContent = lines[i].replaceAll("^\\s*\"", "");
                    processedLines.set(i - 1, prevContent);
                    processedLines.add(curContent);
                } else {
                    // Removing the trailing backslash and the spaces after it can also remove the
                    // separating space, so one is added back when the remaining text ends with an
                    // operator or separator.
                    String prevContent = processedLines.get(i - 1).replaceAll("\\\\\\s*$", "");
                    if (shouldAddSpaceAtTheEnd(prevContent)) {
                        // 因为空格已被削除，在此处加空格
                        prevContent = prevContent + " ";
                    }
                    String curContent = lines[i].replaceAll("^\\s*", "");

                    processedLines.set(i - 1, prevContent);
                    processedLines.add(curContent);
                }
            }
            // 非拼接行缺陷处理
            else {
                // For example "foo(a," followed by "  b);" becomes "foo(a, b);".
                if (shouldAddSpaceAtTheEnd(processedLines.get(i - 1))) {
                    processedLines.set(i - 1, processedLines.get(i - 1) + " ");
                }
                String curContent = lines[i].replaceAll("^\\s*", "");
                processedLines.add(curContent);
            }
        }
        return String.join("", processedLines);
    }

    /**
     * False when code already ends with a space; otherwise true when the trimmed code ends with
     * any key or value of BINARY_OP, or with one of ; , { ? :.
     */
    private boolean shouldAddSpaceAtTheEnd(String code) {
        if (code.endsWith(" ")) {
            return false;
        }
        String cleanCode = code.trim();
        for (Map.Entry<String, List<String>> entry : BINARY_OP.entrySet()) {
            String key = entry.getKey();
            if (cleanCode.endsWith(key)) {
                return true;
            }
            for (String refOp : entry.getValue()) {
                if (cleanCode.endsWith(refOp)) {
                    return true;
                }
            }
        }
        if (cleanCode.matches(".*[;,{?:]$")) {
            return true;
        }
        return false;
    }
}
