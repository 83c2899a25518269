package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Initial indentation conditional fixer.
 */
public class InitialIndentationConditionalFixer extends CxxGenericDefectFixer {

    // Log initializer
    private static final Logger logger = LoggerFactory.getLogger(InitialIndentationConditionalFixer.class);

    // The indentation is 4
    private static final int INDENT_CNT = 4;
    // The node indentation and line number
    private static final int INDENT_VAL_INDEX = 0;
    /**
     * Each result entry is [indent, line, parent mark], and the third slot is read under both
     * NODE_DEPTH_INDEX and PARENT_NODE_MARK_INDEX, so both constants must stay equal to 2.
     */
    private static final int LINE_NUM_INDEX = 1;
    // The retList of the calculation, for the mark of the parent node
    private static final int PARENT_NODE_MARK_INDEX = 2;
    // The retList of the calculation, for the node's depth in AST tree
    private static final int NODE_DEPTH_INDEX = 2;
    // The limitation of the file array size
    private static final int ARRAY_SIZE_LIMIT = 5000;
    // The limitation of the file lines
    private static final int FILE_SIZE_LIMIT = 300000;

    // The existing node's depth set, used for the depth first calculation
    private Set<Integer> existedNodeDepthSet = new HashSet<>();
    // The '=' initializer line number
    private int equalsInitLine = -1;
    // Calculate the childList, put the traversed parent node here
    private List<IASTNode> initParentNodeMark = new ArrayList<>();
    // Store every result of the calculation here
    private Map<Integer, List<List<Integer>>> spceficInitListIndentRetMap = new HashMap<>();
    // The offset character count of every line of the code, used for calculate the indentation of the nodes
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();

    /**
     * Get the fixer information
     *
     * @return the fixer information
     */
    @Override
    public FixerInfo getFixerInfo() {
        // The info is built once and reused by later calls.
        if (fixerInfo == null) {
            final FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INIT_INDENT;
            info.description = "Indent when initiating a new line, or make a reasonable alignment.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Detect the defects
     *
     * @return Defect instance list
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // If the file lines are over the FILE_SIZE_LIMIT size, then return directly
        if (fileModel.getFileLines().size() > FILE_SIZE_LIMIT) {
            // Oversized files are not analysed, and only the defects already recorded are
            // returned.
            return getCurrentFileDefectInstances();
        }
        // Init the values
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        // Check all the declarator of the current file
        checkAllDeclaratorOfFile(getCurrentFileLines().toArray(new String[getCurrentFileLines().size()]),
                fileModel.getAstTranlationUnit());
        // Return the defect instance
        return getCurrentFileDefectInstances();
    }

    /**
     * Check the AST nodes's ARRAY_LIST declarator, calculate the nesting array node indentation's
     *
     * @param codeList     The lines of the code of the file
     * @param node         AST node to be checked
     * @param indentRetMap The Indentation result map of the AST node
     */
    private void checkArrayDeclarator(String[] codeList, IASTNode node, Map<Integer, List<List<Integer>>> indentRetMap) {
        if (node instanceof IASTInitializerList) {
            // The span is counted inclusively in lines. Start 10 and end 12 give 3.
            int arraySize = node.getFileLocation().getEndingLineNumber() - node.getFileLocation()
                    .getStartingLineNumber() + 1;
            // If the array size is over the ARRAY_SIZE_LIMIT size, then do not calculate it
            if (arraySize > ARRAY_SIZE_LIMIT) {
                logger.warn("*******the file " + getCurrentFilePath() + " has array's size > 5000 !!!");
                // This return also skips every list nested inside this one, because the recursion
                // below is not reached.
                return;
            }
            IASTNode parentNode = node.getParent();
            // A single-line list sharing its line with its parent is not checked
            if (isChildListSameLineWithParent(node)) {
                return;
            }
            // If the parent node is EqualsInitializer, then store the line number,
            // and check the left brace '{' at the beginning of the initialization list
            if (parentNode instanceof IASTEqualsInitializer) {
                // This records the '=' line so the regex in the list overload can accept "= {" on
                // it.
                equalsInitLine = parentNode.getFileLocation().getStartingLineNumber();
                checkTheInitBeginLeftBraceCorrect(node, codeList);
            }
            // Store all the left braces '{' at the same nesting level
            List<IASTNode> initListChildNode = new ArrayList<>();
            List<IASTNode> notInitListChildNode = new ArrayList<>();
            // List all the left braces '{' at the same nesting level of the child nodes
            for (IASTNode son : node.getChildren()) {
                if (son instanceof IASTInitializerList) {
                    initListChildNode.add(son);
                } else {
                    notInitListChildNode.add(son);
                }
            }
            // mark the parent node, the mark number is the index of the AST traverse array
            if (!initParentNodeMark.contains(node)) {
                // The mark must be added before calcIndentation below, because the children's
                // getParentNodeMark looks this node up. The contains check keeps one index per
                // node, so the marks stay stable.
                initParentNodeMark.add(node);
            }
            int deep = getTheNodeDepthInAST(node);
            // calculate the indentation of all the initialization lists of every line
            calcIndentation(initListChildNode, notInitListChildNode, deep, codeList, indentRetMap);
        }
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            checkArrayDeclarator(codeList, child, indentRetMap);
        }
    }

    /**
     * Check whether the AST node is on a single line, and its parent is the '=' initializer or also on a single line
     *
     * @param node The AST node to be checked
     */
    private boolean isChildListSameLineWithParent(IASTNode node) {
        IASTNode parentNode = node.getParent();
        // A one-line list counts as sharing its parent's line when the parent is the '='
        // initializer, or when the parent is also on one line.
        if (isNodeEndNumberEqualstoStart(node)) {
            return parentNode instanceof IASTEqualsInitializer || isNodeEndNumberEqualstoStart(parentNode);
        }
        return false;
    }

    /**
     * Check the AST node start line is as same as it's end line
     *
     * @param node The AST node to be checked
     */
    private boolean isNodeEndNumberEqualstoStart(IASTNode node) {
        return node.getFileLocation().getEndingLineNumber() == node.getFileLocation().getStartingLineNumber();
    }

    /**
     * Check the left-brace '{' at the beginning of the initialization list, should indent 4 spaces
     *
     * @param node     The AST node to be checked
     * @param codeList The lines of the code of the file
     */
    private void checkTheInitBeginLeftBraceCorrect(IASTNode node, String[] codeList) {
        int lineNum = node.getFileLocation().getStartingLineNumber();
        // If the AST node is an MACRO, return directly
        if (CxxCodeUtils.isMacroExpansion(node)) {
            return;
        }
        // Calculate the node indent
        int indentVal = CxxCodeUtils.calcNodeIndentation(node, lineNum - 1,perLineOffsetOfFileCode);
        // Only check the brace when it begins a new line
        if (isBeginAtANewLine(indentVal, lineNum, codeList)) {
            // Use the previous line's indentation as the reference
            int lastLineForRef = lineNum - 1;
            // The line just above is used even when it is blank or a comment, unlike the level
            // check, which searches for the nearest code line.
            int lastLineIndentVal = getTheLineCodeIndent(lastLineForRef, codeList);
            // If the node's indent is not correct, the indent should be the parent line's indent +4,
            // return the defect
            if (indentVal - lastLineIndentVal != INDENT_CNT && indentVal != lastLineIndentVal) {
                String defectMsg = String.format(Locale.ROOT,
                        "If the left-brace '{' of the beginning of the initialization list is breaking, "
                                + "it should indent 4 spaces, it's indentation is [%d], it should be [%d]",
                        indentVal, lastLineIndentVal + INDENT_CNT);
                saveDefectInstance(lineNum, indentVal, defectMsg);
            }
        }
    }

    /**
     * Check the nested initialization list of the declarator of all the file
     *
     * @param codeList The lines of the code of the file
     * @param node     The AST tree's node of current sub-tree
     */
    private void checkAllDeclaratorOfFile(String[] codeList, IASTNode node) {
        // Only lists directly under an '=' initializer start a check, and nested lists are reached
        // through checkArrayDeclarator. Lists under any other parent are never entered, and
        // neither are their children.
        if (node instanceof IASTInitializerList) {
            IASTNode parentNode = node.getParent();
            if (parentNode instanceof IASTEqualsInitializer) {
                equalsInitLine = parentNode.getFileLocation().getStartingLineNumber();
                Map<Integer, List<List<Integer>>> indentRetMap = new HashMap<>();
                // Check the declarator
                checkArrayDeclarator(codeList, node, indentRetMap);
                // Set the indent value
                spceficInitListIndentRetMap = indentRetMap;
                // An empty map means no line of this initializer was recorded, so nothing is
                // judged.
                if (indentRetMap.size() > 0) {
                    // Check every nested initialization list
                    Object[] nodeDeepKey = indentRetMap.keySet().toArray();
                    // Sort the depth of the nodes, make sure judge the parent node first
                    Arrays.sort(nodeDeepKey);
                    // Judge the first indentation of the node
                    List<List<Integer>> firstIndentValList = indentRetMap.get(nodeDeepKey[0]);
                    judgeFirstLevel(firstIndentValList, codeList);
                    // Check the nest until it ends
                    judgeChildInitList(indentRetMap, codeList);
                }
                // spceficInitListIndentRetMap is the same object as indentRetMap, so clearing it
                // here also empties indentRetMap. It must therefore run after both judge calls.
                reInitGlobalVar();
            }
        } else {
            IASTNode[] childs = node.getChildren();
            for (IASTNode child : childs) {
                checkAllDeclaratorOfFile(codeList, child);
            }
        }
    }

    /**
     * Judge the child nest list of the declarator
     *
     * @param indentRetMap The indent value of every node, sorted by the node depth
     * @param codeList     The lines of the code of the file
     */
    private void judgeChildInitList(Map<Integer, List<List<Integer>>> indentRetMap, String[] codeList) {
        Map<Integer, List<List<Integer>>> newIndentRetMap = CxxCodeUtils.transResultMapToNewMap(indentRetMap);
        newIndentRetMap.forEach((key, value) -> {
            checkTheSpecificChildNodeIndentRetList(key, value, codeList);
        });
    }

    /**
     * Judge the indentation of the first level of the nest initialization list
     *
     * @param indentList The indent list of the first level of the nest
     * @param codeList   The lines of the code of the file
     */
    private void judgeFirstLevel(List<List<Integer>> indentList, String[] codeList) {
        if (indentList == null) {
            return;
        }
        checkTheSpecificNodeDeepIndentRet(indentList, codeList);
    }

    /**
     * Judge the indentation of the specific child list of the declarator
     *
     * @param nodeMark   The mark of parent node
     * @param indentList The indent value of every node, sorted by the node depth
     * @param codeList   The lines of the code of the file
     */
    private void checkTheSpecificChildNodeIndentRetList(int nodeMark, List<List<Integer>> indentList,
            String[] codeList) {
        if (nodeMark == -1) {
            // has been checked nest diagnose
            return;
        }
        Map<Integer, List<List<Integer>>> newIndentRetMap = new HashMap<>();
        Set<Integer> nodeMarkSet = new HashSet<>();
        for (List<Integer> indent : indentList) {
            int indentVal = indent.get(INDENT_VAL_INDEX);
            int lineNum = indent.get(LINE_NUM_INDEX);
            // The value read here is the parent mark stored by getParentNodeMark, so entries are
            // grouped by the list that directly contains them.
            int nodeDeep = indent.get(NODE_DEPTH_INDEX);
            List<List<Integer>> indentListTmp;
            if (nodeMarkSet.contains(nodeDeep)) {
                indentListTmp = newIndentRetMap.get(nodeDeep);
            } else {
                indentListTmp = new ArrayList<>();
                nodeMarkSet.add(nodeDeep);
            }
            List<Integer> indentTmp = new ArrayList<>();
            indentTmp.add(indentVal);
            indentTmp.add(lineNum);
            indentListTmp.add(indentTmp);
            newIndentRetMap.put(nodeDeep, indentListTmp);
        }
        newIndentRetMap.forEach((key, value) -> {
            checkTheSpecificNodeDeepIndentRet(value, codeList);
        });
    }

    /**
     * Judge the indentation of the specific level of the declarator, if not a good alignment?
     *
     * @param indentList The indent value of every node, sorted by the node depth
     * @param codeList   The lines of the code of the file
     */
    private void checkTheSpecificNodeDeepIndentRet(List<List<Integer>> indentList, String[] codeList) {
        // Sorted the list of indent by the list element line number
        indentList.sort(Comparator.comparing(arg0 -> arg0.get(LINE_NUM_INDEX)));
        // init the values
        int firstIndent = -1;
        int firstLineNum = -1;
        int lastLineForRef = -1;
        int lastLineIndentVal = -1;
        Set<Integer> hasBeenCheckedLineSet = new HashSet<>();
        boolean isFirstLintNotCorrect = false;
        int firstLineCorrectIndent = 0;
        /*
         * There are 4 kind of alignment:
         *  0: a = { ...,          -->a is a var, 3 is the indentation of the value
         *           more value...};
         *
         *  a: a = { ...,          -->a is a var, a is the indentation of the value
         *       more value...};
         *
         *  FuncName(...,          -->b is the indentation of the value in line 2
         *              a = { ...};
         *
         *  b: FuncName(...,       -->b is the start of the func parameter
         *              a = { ...};
         * */
        for (int i = 0; i < indentList.size(); i++) {
            List<Integer> indent = indentList.get(i);
            int indentVal = indent.get(INDENT_VAL_INDEX);
            int lineNum = indent.get(LINE_NUM_INDEX);
            // Find the TAB indent, should use the blank instead of the '\t'
            if (hasTabInIndent(indentVal, lineNum, codeList)) {
                // Each tab-indented entry is reported, even on a line that is checked again below.
                saveDefectInstance(lineNum, indentVal, "Avoid using Tab to indent.");
            }
            if (i == 0) {
                // The alignment of the first line of the nested list,
                // judge whether it's indentation 0,a,b is correct
                firstLineNum = lineNum;
                firstIndent = indentVal;
                if (isBeginAtANewLine(indentVal, lineNum, codeList)) {
                    lastLineForRef = findTheNearestNotCommentLine(lineNum - 1, codeList);
                    lastLineIndentVal = getTheLineCodeIndent(lastLineForRef, codeList);
                    // Returning here skips the whole level, not just its first line. This happens
                    // when blank or comment lines separate the first line from its reference, or
                    // when the line is outdented to a multiple of 4 (reference 8, indent 4).
                    if (lineNum != lastLineForRef + 1 || indentVal < lastLineIndentVal && indentVal % INDENT_CNT == 0) {
                        // If the next line to the equal line is the nested initialization list's first line,
                        // it will be misjudged as 2 which greater than a
                        return;
                    }
                    if (indentVal - lastLineIndentVal != INDENT_CNT) {
                        if (indentVal - lastLineIndentVal == 0) {
                            // If the first line of the nested is b
                            // It's indentation could be cnt>=0,here just return
                            return;
                        }
                        // The indentation of the first line is not correct
                        String defectMsg = String.format(Locale.ROOT,
                                "The line after the break must be indented and aligned properly, "
                                        + "it's indentation is [%d], it should be [%d].",
                                indentVal, lastLineIndentVal + INDENT_CNT);
                        saveDefectInstance(lineNum, indentVal, defectMsg);
                        isFirstLintNotCorrect = true;
                    }
                } else {
                    lastLineIndentVal = getTheLineCodeIndent(lineNum, codeList);
                }
                // When the list does not begin its line, the reference is that line's own indent.
                // For example, "    int a[] = {" gives reference 4, so the expected indent is 8.
                firstLineCorrectIndent = lastLineIndentVal + INDENT_CNT;
            } else {
                if (lineNum != firstLineNum) {
                    // Only one entry per line is judged, and entries on the first line are never
                    // judged again.
                    if (hasBeenCheckedLineSet.contains(lineNum)) {
                        continue;
                    }
                    hasBeenCheckedLineSet.add(lineNum);
                    // the indentation value of the other lines
                    if (indentVal == firstIndent) {
                        // The indentation of the other lines is as same as the first line
                        if (isFirstLintNotCorrect) {
                            // But the first line's indentation is not correct
                            String defectMsg = String.format(Locale.ROOT,
                                    "The indentation of the first line of the same-nesting-level-initialization-list is"
                                            + " not correct, current line's indentation is [%d], it should be [%d].",
                                    firstIndent, firstLineCorrectIndent);
                            saveDefectInstance(lineNum, firstIndent, defectMsg);
                        }
                    } else {
                        // the indentation of the other lines is not the same as the first line
                        if (indentVal - lastLineIndentVal != INDENT_CNT) {
                            String defectMsg = String.format(Locale.ROOT, "Same-nesting-level-initialization-list "
                                            + "must be indented and aligned properly, it's indentation is [%d], it should be [%d]",
                                    indentVal, firstIndent);
                            // The alternative is added only when it differs from firstIndent, so
                            // the same number is never offered twice.
                            if (firstIndent != lastLineIndentVal + INDENT_CNT) {
                                defectMsg += String.format(Locale.ROOT, " or [%d]", lastLineIndentVal + INDENT_CNT);
                            }
                            defectMsg += ".";
                            saveDefectInstance(lineNum, indentVal, defectMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check whether the indentation is correct, find the '\t'
     *
     * @param indentVal The indentation value to be checked
     * @param lineNum   The line number to be checked
     * @param codeList  The code list of the fil
     */
    private boolean hasTabInIndent(int indentVal, int lineNum, String[] codeList) {
        if (codeList == null || indentVal < 1 || lineNum < 1 || lineNum > codeList.length) {
            return false;
        }
        int lineIndex = lineNum - 1;
        // indentVal must not exceed the line length, or substring throws.
        String indentStr = codeList[lineIndex].substring(0, indentVal);
        return indentStr.contains("\t");
    }

    /**
     * Find the nearest line which has code, has the non-empty characters
     *
     * @param line     The line number which need to be checked
     * @param codeList The lines of the code of the file
     */
    private int findTheNearestNotCommentLine(int line, String[] codeList) {
        int nearestLine = -1;
        if (line < 1) {
            return nearestLine;
        }
        // Init the regular expressions
        final String regexForSingleComment = "^\\s*(?://.*|/\\*.*\\*/\\s*)";
        final String regexForNultiCommentEnd = ".*\\*/\\s*$";
        final String regexForNultiCommentStart = ".*/\\*.*";
        final String regexForCommentAfterContent = ".*/\\*.*\\*/";
        final String regexForCommentWithinContent = ".*/\\*.*\\*/\\s*\\{\\s*";
        final String regexForBlankLine = "\\s*";
        boolean isMultiCommentEndFlag = false;
        boolean isMultiCommentStartFlag = false;
        // init the walking index
        for (int i = line - 1; i >= 0; i--) {
            String lineCodeTmp = codeList[i].trim();
            if (lineCodeTmp.matches(regexForSingleComment) || lineCodeTmp.matches(regexForBlankLine) || lineCodeTmp
                    .startsWith("#")) {
                // empty line or single line comment line or preprocessing line
            } else if (lineCodeTmp.matches(regexForNultiCommentEnd) && !lineCodeTmp
                    .matches(regexForCommentAfterContent)) {
                isMultiCommentEndFlag = true;
            } else if (lineCodeTmp.matches(regexForNultiCommentStart) && !lineCodeTmp
                    .matches(regexForCommentAfterContent) && !lineCodeTmp.matches(regexForCommentWithinContent)) {
                // the line begin with '/*', do not have '*/'
                isMultiCommentStartFlag = true;
                if (isMultiCommentEndFlag) {
                    // the line contained '*/' again
                    isMultiCommentStartFlag = false;
                    isMultiCommentEndFlag = false;
                }
                // A comment-start on the first file line is returned as line 1, because no earlier
                // line remains.
                if (i == 0) {
                    nearestLine = i + 1;
                    return nearestLine;
                }
            } else {
                // While either flag is set, a code line is treated as lying inside a block comment
                // and is skipped.
                if (!isMultiCommentStartFlag && !isMultiCommentEndFlag) {
                    // return the nearest line directly
                    nearestLine = i + 1;
                    return nearestLine;
                }
            }
        }
        return nearestLine;
    }

    /**
     * get the indentation of the specific line of code
     */
    private int getTheLineCodeIndent(int lastLineForRef, String[] codeList) {
        if (lastLineForRef < 1) {
            return -1;
        }
        String lineCode = codeList[lastLineForRef - 1];
        char[] lineCodeChrArr = lineCode.toCharArray();
        int whiteSpaceCnt = 0;
        for (char chr : lineCodeChrArr) {
            // Only spaces are counted, so a tab ends the count. For "\t  x" this returns 0, while
            // isBeginAtANewLine counts 3.
            if (chr != ' ') {
                break;
            }
            whiteSpaceCnt++;
        }
        return whiteSpaceCnt;
    }

    /**
     * Judge whether the '=' initializer breaking initialization list
     *
     * @param indentVal The indentation value which need to be checked
     * @param lineNum   The line number which need to be checked
     * @param codeList  The lines of the code of the file
     */
    private boolean isBeginAtANewLine(final int indentVal, final int lineNum, String[] codeList) {
        if (lineNum == -1) {
            return false;
        }
        final int lineNumOffset = 1;
        String lineCode = codeList[lineNum - lineNumOffset];
        char[] lineCodeChrArr = lineCode.toCharArray();
        int whiteSpaceCnt = 0;
        for (char chr : lineCodeChrArr) {
            if (chr != ' ' && chr != '\t') {
                break;
            }
            whiteSpaceCnt++;
        }
        // True only when the node's indent equals the line's leading whitespace, that is, when the
        // node is the first token on its line. lineNum must be 1-based and within codeList.
        return indentVal == whiteSpaceCnt;
    }

    /**
     * Re-init the global variables
     */
    private void reInitGlobalVar() {
        equalsInitLine = -1;
        existedNodeDepthSet.clear();
        initParentNodeMark.clear();
        spceficInitListIndentRetMap.clear();
    }

    /**
     * Calculate the indentation of the initialization list
     *
     * @param initListChildNode    Child nodes which are initialization lists
     * @param notInitListChildNode Child nodes which are not initialization lists
     * @param nodeDeep             The initialization list's AST node depth
     * @param codeList             The lines of the code of the file
     * @param indentRetMap         The indent value of every node, sorted by the node depth
     */
    private void calcIndentation(List<IASTNode> initListChildNode, List<IASTNode> notInitListChildNode, int nodeDeep,
            String[] codeList, Map<Integer, List<List<Integer>>> indentRetMap) {
        if (initListChildNode.size() == 0 && notInitListChildNode.size() == 0) {
            return;
        }
        List<List<Integer>> indentRetList;
        // The first list seen at a depth starts a fresh result list. Later lists at the same
        // depth, even under other parents, append to that stored list, so indentRetMap groups
        // entries by AST depth.
        if (!isDepthFirstCalc(nodeDeep)) {
            indentRetList = new ArrayList<>();
            existedNodeDepthSet.add(nodeDeep);
        } else {
            indentRetList = indentRetMap.getOrDefault(nodeDeep, new ArrayList<>());
        }
        // Calculate the indentation of the initialList of this depth
        calcIndentation(initListChildNode, nodeDeep, codeList, indentRetMap, indentRetList);
        // Calculate the indentation of the not initialList of this depth,
        // get the indentation of the element directly
        int preLine = -1;
        for (int i = 0; i < notInitListChildNode.size(); i++) {
            // Each child nested node, calculate whether they are on the same line as their parent node,
            // and whether they are offset from the parent node
            if (isChildListSameLineWithParent(notInitListChildNode.get(i))) {
                // The first initList of the declarator should be the root, if the first is other node,
                // indicating a single line of nested type, returns directly
                if (i == 0) {
                    // Same effect as in the list overload: a later node at this depth starts a new
                    // result list that replaces the stored one.
                    existedNodeDepthSet.remove(nodeDeep);
                }
            } else {
                int startLineNum = notInitListChildNode.get(i).getFileLocation().getStartingLineNumber();
                // Only the first recorded node on each line is kept. preLine advances only when an
                // entry is added, so a skipped node does not block its line.
                if (startLineNum != preLine) {
                    // CDT line numbers are 1-based and codeList is 0-based.
                    String lineCode = codeList[startLineNum - 1];
                    int indent = CxxCodeUtils
                            .calcNodeIndentation(notInitListChildNode.get(i), startLineNum - 1, perLineOffsetOfFileCode);
                    if (CxxCodeUtils.needCheckArrayList(lineCode, indent)) {
                        List<Integer> indentList = new ArrayList<>();
                        indentList.add(indent);
                        indentList.add(startLineNum);
                        indentList.add(getParentNodeMark(notInitListChildNode.get(i)));
                        indentRetList.add(indentList);
                        indentRetMap.put(nodeDeep, indentRetList);
                        preLine = startLineNum;
                    }
                }
            }
        }
    }

    /**
     * Calculate the indentation of the initial list which has the same depth,
     * get the indent and put them into the indentRetMap
     *
     * @param initListChildNode List of the child nested initialization list
     * @param nodeDeep          The depth which is in the AST tree
     * @param codeList          The lines of the code of the file
     * @param indentRetMap      The result of the nested initialization list indentation and the aligment check
     * @param indentRetList     The element is the AST node's indentation value and the line number
     */
    private void calcIndentation(List<IASTNode> initListChildNode, int nodeDeep, String[] codeList,
            Map<Integer, List<List<Integer>>> indentRetMap, List<List<Integer>> indentRetList) {
        int preLine = -1;
        for (int i = 0; i < initListChildNode.size(); i++) {
            int startLine = initListChildNode.get(i).getFileLocation().getStartingLineNumber();
            // If the initListChildNode is single line, not put it in the indentRetList
            if (isChildListSameLineWithParent(initListChildNode.get(i))) {
                // The first initList of the declarator should be the root, if the first is other node, indicating
                // a single line of nested type, returns directly
                if (i == 0) {
                    // Removing the depth makes the next list at this depth start a new result
                    // list. Its first put then replaces whatever was stored for this depth.
                    existedNodeDepthSet.remove(nodeDeep);
                }
                continue;
            }
            // If the row is the same as the previous initialList, skip it.
            if (startLine != preLine) {
                // Find whether the initialization list has been wrapped.
                // If the beginning of the initialization list already has a wrap,
                // the next thing to do is to check inside the list.
                // Otherwise, the first element of the initialization list is just like any other element.
                String regex = startLine == equalsInitLine ? "^.*\\s*=\\s*\\{{1,}.*" : "^\\s*\\{{1,}.*";
                // On the '=' line the list must follow "= {". On any other line it must start with
                // '{'. A list that follows other code on its line, such as "1, {2}", is not
                // recorded.
                if (!codeList[startLine - 1].matches(regex)) {
                    if (i == 0) {
                        // The first List is a single line, So all the code of the
                        // initialization list in the parameter must be as `,` begins,
                        // not necessarily `{`. Skip the first element check directly
                        existedNodeDepthSet.remove(nodeDeep);
                    }
                    continue;
                }
                int indent = CxxCodeUtils
                        .calcNodeIndentation(initListChildNode.get(i), startLine - 1, perLineOffsetOfFileCode);
                List<Integer> indentList = new ArrayList<>();
                indentList.add(indent);
                indentList.add(startLine);
                indentList.add(getParentNodeMark(initListChildNode.get(i)));
                indentRetList.add(indentList);
                indentRetMap.put(nodeDeep, indentRetList);
                preLine = startLine;
            }
        }
    }

    /**
     * Judge whether the initial list of the specific depth is calculated or not,
     * for the depth first calculation
     *
     * @param nodeDeep The depth of the AST of the list
     */
    private boolean isDepthFirstCalc(int nodeDeep) {
        return existedNodeDepthSet.contains(nodeDeep);
    }

    /**
     * Find the initParentNodeMark of the initialization list's AST node
     *
     * @param node The node to find it's parent nodeMark
     */
    private int getParentNodeMark(IASTNode node) {
        // The mark is this list's position in initParentNodeMark, in visit order. It is -1 when
        // the node's parent was never marked.
        for (int i = 0; i < initParentNodeMark.size(); i++) {
            IASTNode parentNode = initParentNodeMark.get(i);
            if (node.getParent().equals(parentNode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calculate the AST tree node in which the depth of the node
     *
     * @param node The AST tree node to be calculated
     */
    private int getTheNodeDepthInAST(IASTNode node) {
        int depth = 0;
        IASTNode root = getCurrentFileModel().getAstTranlationUnit();
        IASTNode current = node;
        // Depth counts parent steps up to the translation unit. A direct child of the unit has
        // depth 1, and the node must lie inside this unit.
        while (current != root) {
            // Find the root node of the AST tree,
            // if the current node is not the root, continue to find it's parant node
            current = current.getParent();
            depth++;
        }
        return depth;
    }
}
