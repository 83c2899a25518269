package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.classscopeorderfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTVisibilityLabel;

/**
 * Detect and fix violations in "public, protected and private can only be used in declaration sequence
 * of the class or structure" and indentation of "public, protected and private keywords in classes should have
 * the same level".
 */
public class ClassScopeOrderConditionalFixer extends CxxGenericDefectFixer {
    private boolean onlyCheck;
    private CxxFileModel cxxFileModel;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Kept in a field for the column lookups made while saving defects.
        this.cxxFileModel = fileModel;
        initArguments();
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        Map<Integer, Map<String, Map<Integer, Integer>>> invalidLineMap = new HashMap<>();
        Map<Integer, IASTNode> lineNodeMap = new HashMap<>();
        checkNode(translationUnit, invalidLineMap, lineNodeMap);
        List<String> lineContents = fileModel.getFileLines();
        // Classes with wrong order of keywords. The problem of indentation will not be rectified for these classes.
        Set invalidOrderClasses = new HashSet<>();
        checkInvalidOrderOrIndent(lineContents, invalidLineMap, invalidOrderClasses);
        // In check-only mode the detected instances are returned without any fix text.
        if (onlyCheck) {
            return getCurrentFileDefectInstances();
        }

        return generateFixedDefectInstances(fileModel, invalidOrderClasses, lineNodeMap);
    }

    /**
     * Check whether the order of the keywords is correct and whether the indentation is correct.
     *
     * @param lineContents       code line in the file
     * @param invalidLineMap     invalid lines and context
     * @param invalidOrderClasses Class with invalid order keywords
     */
    private void checkInvalidOrderOrIndent(List<String> lineContents,
                                           Map<Integer, Map<String, Map<Integer, Integer>>> invalidLineMap,
                                           Set invalidOrderClasses) {
        Set<Map.Entry<Integer, Map<String, Map<Integer, Integer>>>> visibilityLabelLevels = invalidLineMap.entrySet();

        for (Map.Entry<Integer, Map<String, Map<Integer, Integer>>> visibilityLabel : visibilityLabelLevels) {
            Integer classLineNumber = visibilityLabel.getKey();
            Map<String, Map<Integer, Integer>> eachParentMap = visibilityLabel.getValue();
            Collection<Map<Integer, Integer>> eachParentCollection = eachParentMap.values();

            for (Map<Integer, Integer> eachLevelMap : eachParentCollection) {
                checkVisibilityInOneClass(lineContents, eachLevelMap, classLineNumber, invalidOrderClasses);
            }
        }
    }

    /**
     * Check whether the order of the keywords is correct and whether the indentation is correct.
     *
     * @param lineContents       code line in the file
     * @param eachLevelMap       A map stores the line number and level of a visibility
     * @param classLineNumber    the line number of the class declaration
     * @param invalidOrderClasses Class with invalid order keywords
     */
    private void checkVisibilityInOneClass(List<String> lineContents,
                                           Map<Integer, Integer> eachLevelMap,
                                           Integer classLineNumber,
                                           Set invalidOrderClasses) {
        // All access control keyword line numbers in the current class, in ascending order
        Set<Integer> visibilityLines = new TreeSet<Integer>(eachLevelMap.keySet());
        int firstEle = 0;

        // Compare the visibilities in order one by one
        for (Integer ele : visibilityLines) {
            // Add ; so that trailing spaces are not removed by trim and only the leading indentation is measured
            String lineContent = lineContents.get(ele - 1) + ";";
            String parentClassLineContent = lineContents.get(classLineNumber - 1) + ";";

            // Check whether the indentation is correct.
            if (lineContent.length() - lineContent.trim().length()
                    != parentClassLineContent.length() - parentClassLineContent.trim().length()) {
                // store context information
                Context context = new Context();
                context.add("defectType", "IndentDefect");
                context.add("classLineNumber", getOriginalLineNumber(classLineNumber));
                String visibilityStr = lineContent.trim();
                // Keeps only the text before the first colon, so "  public: int x;" reports
                // "public".
                if (lineContent.contains(":")) {
                    visibilityStr = lineContent.substring(0, lineContent.indexOf(":")).trim();
                }
                String defectMsg = "Indentation of [" + visibilityStr
                        +"] should be in the same level as the class keyword.";
                // get nonSpace start column
                int line = getOriginalLineNumber(ele);
                // The defect column is the first non-space character of the label line.
                int column = this.cxxFileModel.getNonSpaceStartColumn(line);
                saveDefectInstance(line, column, defectMsg, context);
            }
            firstEle++;
            int innerFirst = 0;

            // compare with visibilities behind to find whether there exists any violations
            for (Integer eleInner : visibilityLines) {
                // Skips the current label and every label before it, so each later label is
                // compared once. A label that outranks several later ones saves one order defect
                // per pair.
                if (innerFirst < firstEle) {
                    innerFirst++;
                    continue;
                }
                if (eachLevelMap.get(ele) > eachLevelMap.get(eleInner)) {
                    // store context information
                    Context context = new Context();
                    // The whole level map of the class travels with the defect so that the fix can
                    // reorder all of its blocks, not just this label.
                    context.add("visibilityLineLevel", eachLevelMap);
                    context.add("defectType", "OrderDefect");
                    context.add("classLineNumber", getOriginalLineNumber(classLineNumber));
                    String defectMsg = "Class access specifier declarations should be in "
                            + "the sequence: public, protected, private.";

                    int line = getOriginalLineNumber(ele);
                    int column = this.cxxFileModel.getNonSpaceStartColumn(line);
                    saveDefectInstance(line, column, defectMsg, context);

                    // Add the current class line number to the set
                    invalidOrderClasses.add(getOriginalLineNumber(classLineNumber));
                }
            }
        }
    }

    /**
     * Generate DefectInstances after fix.
     *
     * @param fileModel       parsed file
     * @param invalidOrderClasses Class with invalid order keywords
     * @param lineNodeMap    A map stores the line number and node of a visibility
     * @return A list of potential bugs to be fixed
     */
    private List<DefectInstance> generateFixedDefectInstances(CxxFileModel fileModel, Set invalidOrderClasses,
            Map<Integer, IASTNode> lineNodeMap) {
        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        List<String> prevLineContents = fileModel.getFileLines();
        // Classes whose order has already been fixed
        List<Integer> fixedClasses = new ArrayList<>();

        for (int instanceIndex = 0; instanceIndex < getCurrentFileDefectInstances().size(); instanceIndex++) {
            DefectInstance instance = getCurrentFileDefectInstances().get(instanceIndex);
            Context context = instance.getContext();
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            int classLineNumber = (Integer) context.get("classLineNumber").get(0);

            // Skip if the order of the current class has already been fixed
            if (fixedClasses.contains(classLineNumber)) {
                continue;
            }
            if (context.get("defectType").get(0).toString().equals("IndentDefect")) {
                // If the order is violations, skip to avoid introducing indentation violations when modifying the order.
                if (invalidOrderClasses.contains(classLineNumber)) {
                    continue;
                }
                String lineContent = prevLineContents.get(mainBuggyLine - 1);
                String parentClassLineContent = prevLineContents.get(classLineNumber - 1);
                String indentOfClass = getIndent(parentClassLineContent);
                // public, protected, private keywords should have the same indentation level as the class keyword.
                instance.setFixDesc("Reorder specifier declarations");
                // The line becomes the class indent plus the trimmed text, so trailing whitespace
                // is dropped as well.
                CxxCodeUtils.updateLine(instance, mainBuggyLine, indentOfClass + lineContent.trim());
            } else {
                fixVisbilityOrder(fileModel, instance, lineNodeMap);
                fixedClasses.add(classLineNumber);
            }
            fixedDefectInstances.add(instance);
        }

        return fixedDefectInstances;
    }

    /**
     * Modify the order of access control modifiers.
     *
     * @param fileModel       parsed file
     * @param instance       potential bug to be fixed
     * @param lineNodeMap    A map stores the line number and node of a visibility
     */
    private void fixVisbilityOrder(CxxFileModel fileModel, DefectInstance instance,
            Map<Integer, IASTNode> lineNodeMap) {
        Context context = instance.getContext();
        int classLineNumber = (Integer) context.get("classLineNumber").get(0);
        List<String> prevLineContents = fileModel.getFileLines();
        // Record the start and end line numbers of each block after the visibility
        Map<Integer, Integer> blockRegion = new HashMap<>();
        Map<Integer, Integer> visbilityLevelMap = (Map<Integer, Integer>) context
            .get("visibilityLineLevel").get(0);
        TreeSet<Integer> visibilitySet = new TreeSet<>(visbilityLevelMap.keySet());
        getVisibilityRegion(visibilitySet, blockRegion, lineNodeMap);

        // Fix the order of all visibilities in a class
        List<String> newLineContents = fixClassVisibilityOrder(
            (Map<Integer, Integer>) context.get("visibilityLineLevel").get(0),
            blockRegion, prevLineContents, classLineNumber);

        // Instances whose reorder leaves the file unchanged get no line updates.
        if (!newLineContents.equals(fileModel.getFileLines())) {
            // beginning and ending numbers of contents to be modified in a class-scope
            int minStartLine = getOriginalLineNumber(Collections.min(blockRegion.keySet()));
            int maxEndLine = getOriginalLineNumber(Collections.max(blockRegion.values()));
            // Record the line of start of the code that needs to be fixed(1)
            instance.setMainBuggyLineNumber(minStartLine);
            // Record the line of end of the code that needs to be fixed(2)
            instance.setMainBuggyEndLineNumber(maxEndLine);

            // Record the line of fixed code(1)
            List<String> fixedLines = newLineContents.subList(minStartLine - 1, maxEndLine);
            int fixLineNum = minStartLine;
            // Record the line of fixed code(2)
            instance.setMainFixedLineNumber(fixLineNum);
            // for line in fixedLines, not all lines changes, the lines not changed will also influence the patch
            for (String lineContent : fixedLines) {
                // Identifies the preprocessing command to indicate that the position is not
                // modified for updateLine.
                lineContent = CodeUtils.restoreConditionPreCompileStmt(lineContent);
                CxxCodeUtils.updateLine(instance, fixLineNum, lineContent);
                fixLineNum++;
            }
        }
    }

    /**
     * Returns an indentation of spaces as long as the leading whitespace of the line.
     *
     * @param codeLine code line
     * @return the indentation of the line
     */
    private String getIndent(String codeLine) {
        char[] lineChar = codeLine.toCharArray();
        String indent = "";

        // Each leading whitespace character, tab included, becomes one space, so "\t\tclass"
        // yields two spaces.
        for (int i = 0; i < lineChar.length && Character.isWhitespace(lineChar[i]); i++) {
            indent += " ";
        }

        return indent;
    }

    /**
     * Returns its argument unchanged. Callers use it on 1-based line numbers, and at line 307 also
     * on a 0-based index.
     */
    private int getOriginalLineNumber(int lineNumber) {
        return lineNumber;
    }

    /**
     * Fix the order of all visibilities in a class
     *
     * @param eachLevelMap       A map stores the line number and level of a visibility
     * @param blockRegion        Start and end line numbers of each block after visibility
     * @param prevLineContents   code line in the file
     * @param classLineNumber    Line number of the class
     * @return the file lines with the blocks of the class reordered
     */
    private List<String> fixClassVisibilityOrder(Map<Integer, Integer> eachLevelMap,
                                                 Map<Integer, Integer> blockRegion,
                                                 List<String> prevLineContents, int classLineNumber) {
        // Works on a copy, so prevLineContents stays the source for every block while lines are
        // overwritten.
        List<String> newLineContents = new ArrayList<String>(prevLineContents);
        TreeSet<Integer> visibilityLines = new TreeSet<Integer>(eachLevelMap.keySet());
        // Sort by visibility level
        List<List<Integer>> blocksInOrder = new ArrayList<>();

        // Store block start line and level in list
        for (Integer visibilityLine : visibilityLines) {
            int blockLevel = eachLevelMap.get(visibilityLine);
            List<Integer> lineLevel = new ArrayList<>();
            lineLevel.add(visibilityLine);
            lineLevel.add(blockLevel);
            blocksInOrder.add(lineLevel);
        }
        // Sort the blocks by the visibility level
        Collections.sort(blocksInOrder, new Comparator<List<Integer>>() {
            @Override
            public int compare(List<Integer> s1, List<Integer> s2) {
                return s1.get(1).compareTo(s2.get(1));
            }
        });

        // first line need to modify
        int replaceLineIndex = visibilityLines.first() - 1;
        // Store the modified block content to the corresponding line number
        for (List<Integer> blockInfo : blocksInOrder) {
            int startLineNum = blockInfo.get(0);
            int endLineNum = blockRegion.get(startLineNum);
            // i is the location number of List
            for (int i = startLineNum - 1; i < endLineNum; i++) {
                String lineContent = prevLineContents.get(getOriginalLineNumber(i));
                // Only label lines are re-indented to the class level. Member lines keep their
                // text as is.
                if (visibilityLines.contains(i + 1)) {
                    String indentOfClass = getIndent(prevLineContents.get(classLineNumber - 1));
                    lineContent = indentOfClass + lineContent.trim();
                }
                newLineContents.set(getOriginalLineNumber(replaceLineIndex), lineContent);
                replaceLineIndex++;
            }
        }

        return newLineContents;
    }

    /**
     * Calculate the start and end line numbers for each block after the visibilities
     *
     * @param visibilityLines    A set stores visibilities
     * @param blockRegion        Start and end line numbers of each block after visibility
     * @param lineNodeMap        A map stores the line number and node of a visibility
     */
    private void getVisibilityRegion(
        TreeSet<Integer> visibilityLines, Map<Integer, Integer> blockRegion, Map<Integer, IASTNode> lineNodeMap) {
        int blockIndex = 0;
        int prevBlockStartLine = 0;
        // the line number of node
        for (Integer visibilityLine : visibilityLines) {
            blockIndex++;

            if (blockIndex > 1) {
                // Set the end line number of the previous block
                int prevBlockEndLine = visibilityLine - 1;
                blockRegion.put(prevBlockStartLine, prevBlockEndLine);
            }

            // With a single label only this branch runs, giving one block from the label to the
            // end of its parent.
            if (blockIndex == visibilityLines.size()) {
                // Set the end line number of the last block
                IASTNode visibilityNode = lineNodeMap.get(visibilityLine);
                // The last block ends one line above the line where the label's parent node ends.
                // With labels at 3, 6 and 9 and a parent ending at line 12, the regions are {3:5,
                // 6:8, 9:11}.
                int blockEndLine = visibilityNode.getParent().getFileLocation().getEndingLineNumber() - 1;
                blockRegion.put(visibilityLine, blockEndLine);
            }

            // update the start line number of the current block
            prevBlockStartLine = visibilityLine;
        }
    }

    /**
     * Traverse the AST nodes and record the access modifiers private, protected and public of each class.
     *
     * @param parent        Current Traversal Node
     * @param invalidLineMap class line number, parent node name, and line number and level of each visibility
     * @param lineNodeMap    A map stores the line number and node of a visibility
     */
    private void checkNode(
        IASTNode parent, Map<Integer, Map<String, Map<Integer, Integer>>> invalidLineMap,
        Map<Integer, IASTNode> lineNodeMap) {
        // Recursion stops at a label, since its children are never visited.
        if (parent instanceof CPPASTVisibilityLabel) {
            CPPASTVisibilityLabel node = (CPPASTVisibilityLabel) parent;
            Integer start = node.getFileLocation().getStartingLineNumber();
            // Keyed by start line, so with two labels on one line only the later one is kept here
            // and in the level map.
            lineNodeMap.put(start, node);

            int parentClassLineNumber = parentClassLineNumer(node);
            // Labels with no ancestor matching class or struct are left out of every check.
            if (parentClassLineNumber == -1) {
                return;
            }

            // Record all visibilities in the current class.
            // Map 1 stores the class line number and another map
            if (!invalidLineMap.containsKey(parentClassLineNumber)) {
                invalidLineMap.put(parentClassLineNumber, new HashMap<>());
            }

            // Map 2 stores the parent node name and the next map.
            if (!invalidLineMap.get(parentClassLineNumber).containsKey(parent.getParent().toString())) {
                invalidLineMap.get(parentClassLineNumber).put(parent.getParent().toString(), new HashMap<>());
            }

            // The map 3 stores the line number and level of the visibility in the class
            invalidLineMap.get(parentClassLineNumber).get(parent.getParent().toString())
                    .put(start, getVisibilityLevel(node));
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode child : nodes) {
                checkNode(child, invalidLineMap, lineNodeMap);
            }
        }
    }

    /**
     * Obtains the visibility level of a node.
     *
     * @param node Nodes to be analyzed
     * @return visibility level
     */
    private int getVisibilityLevel(CPPASTVisibilityLabel node) {
        // store visibility content string
        String visibilityContent = node.getRawSignature();

        // The levels show the actual order of the numbers requested by the rules
        if (visibilityContent.toLowerCase(Locale.ROOT).contains("public")) {
            return 1;
        } else if (visibilityContent.toLowerCase(Locale.ROOT).contains("protected")) {
            return 2;
        } else if (visibilityContent.toLowerCase(Locale.ROOT).contains("private")) {
            return 3;
        } else {
            // Any other label gets 0, which ranks ahead of public in both the check and the
            // reorder.
            return 0;
        }
    }

    /**
     * Obtains the class line number to which the access modifier belongs.
     *
     * @param node the access modifier node
     * @return Class line number to which the access modifier belongs, or -1 if there is none
     */
    private Integer parentClassLineNumer(IASTNode node) {
        IASTNode pNode = node.getParent();

        if (pNode == null) {
            // invalid value indicating impossible class line numbering
            return -1;
        } else {
            String rawSign = pNode.getRawSignature();
            // Matching uses the trimmed, lower-cased start of the ancestor's raw text. The
            // returned line is that ancestor's starting line.
            if (StringUtils.isNotBlank(rawSign)
                    && (rawSign.trim().toLowerCase(Locale.ROOT).startsWith("class")
                        || rawSign.trim().toLowerCase(Locale.ROOT).startsWith("struct")
                        || rawSign.trim().toLowerCase(Locale.ROOT).startsWith("static class"))) {
                return node.getParent().getFileLocation().getStartingLineNumber();
            }
            // Climbs one parent at a time and ends with -1 once a node has no parent.
            return parentClassLineNumer(pNode);
        }
    }

    /**
     * Fix text is produced in generateFixedDefectInstances instead.
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance) { }

    /**
     * Reads whether defects are only checked and not fixed.
     */
    private void initArguments() {
        onlyCheck = getArguments().isOnlyCheck();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and cached in fixerInfo afterwards.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CLASSSCOPE_ORDER;
            info.description = "Class access specifier declarations are in the sequence: "
                    + "public, protected, private. Indent these specifiers to the same level as "
                    + "the class keyword.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
