/*
 * Re-indents multi-line C/C++ brace initializers, such as array and struct initializers, and
 * repositions their closing braces, producing replacement text per line instead of editing the
 * file. checkAllDeclaratorOfFile finds each initializer list whose parent is an equals
 * initializer. checkArrayDeclarator and the two calcIndentation methods then record where every
 * element and nested list starts on its line, and judgeChildInitList compares those rows per
 * parent list and depth, aligning each line with the first one by left or right edge. Line text,
 * the file path and the line break come from the GenericDefectFixer, and every result collects in
 * fixedLineMap, keyed by 1-based line number. reInitGlobalVar clears the per-list fields after
 * each top-level list, while fixedLineMap, fixedRightBraceMap and linePrefixDelta carry over to
 * later lists in the same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.framework.GenericDefectFixer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 变量初始化缩进格式工具类
 *
 */
public class InitializerIndentFormatter {

    private static final Logger logger = LoggerFactory.getLogger(InitializerIndentFormatter.class);

    private static final boolean IGNORE_LINE_LENGTH_CHECK = true;

    // 缩进为4个空格
    private static final int INDENT_CNT = 4;

    /**
     * Slot positions within an indent row: the character index where the item starts on its line,
     * the index just past its end (-1 for nested lists), and the 1-based line number.
     */
    private static final int LEFT_INDENT_VAL_INDEX = 0;

    private static final int RIGHT_INDENT_VAL_INDEX = 1;

    private static final int LINE_NUM_INDEX = 2;

    /**
     * Rows built by addToIndentResultMap keep the parent mark at index 3, while rows read in
     * checkTheSpecificChildNodeIndentRetList take index 3 as the node depth, so these two
     * constants share a slot and each names its own row layout.
     */
    private static final int PARENT_NODE_MARK_INDEX = 3;

    private static final int NODE_DEPTH_INDEX = 3;

    /**
     * 闭合括号行样式：一行中的闭合括号，可能位于一对闭合的块注释之后，第二个分组为闭合括号
     */
    private static final Pattern RIGHT_BRACE_PATTERN = Pattern.compile(".*(/\\*.*\\*/){0,}.*(}).*");

    /**
     * 一个父节点可能有多个子节点，我们采用深度优先的策略进行计算，所以就需要判断这个节点的有没有访问过
     */
    private Set<Integer> existedNodeDepthSet = new HashSet<>();

    /**
     * 等号初始化行
     */
    private int equalsInitLine = -1;

    /**
     * 父节点标识记录，方便后续分辨不同父节点的缩进
     */
    private List<IASTNode> initParentNodeMark = new ArrayList<>();

    /**
     * Refers to the indent map of the top-level list being processed, so the clear in
     * reInitGlobalVar empties that same map object.
     */
    private Map<Integer, List<List<Integer>>> spceficInitListIndentRetMap = new HashMap<>();

    /**
     * Rows are the file path, columns the 1-based line number, values the column shift already
     * scheduled for that line; getWhiteSpaceNumber adds it so later alignments measure a line as
     * if earlier re-indents were applied.
     */
    private Table linePrefixDelta = HashBasedTable.create();

    /**
     * Key k (a 0-based line index) maps to the character offset where 0-based line k+1 begins, so
     * subtracting it from a node offset gives the node's index within its line.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();

    /**
     * Key is [parent mark, depth of the parent list, start line] of a nested list; the value is
     * the list whose closing brace may be moved.
     */
    private Map<List<Integer>, IASTInitializerList> initializerListMap = new HashMap<>();

    /**
     * Target width chosen for the first row under mark 0; it decides where the final closing brace
     * of the whole initializer goes.
     */
    private int completeInitListRightBraceFixedWhiteSpaCnt;

    /**
     * Top-level list being processed; set before checkArrayDeclarator runs and read when its last
     * brace is fixed.
     */
    private IASTInitializerList currentCompleteInitListNode;

    /**
     * Inserted whenever a line is split in two.
     */
    private String lineBreak;

    /**
     * Start line of a list mapped to the width its closing brace was given, so
     * checkAllDeclaratorOfFile does not fix the same brace twice.
     */
    private Map<Integer, Integer> fixedRightBraceMap = new HashMap<>();

    /**
     * Source of the current file's lines (a 0-based list, read with line - 1), its path and its
     * line break.
     */
    private GenericDefectFixer fixer;

    /**
     * Output: 1-based line number to replacement text, where a null value marks a line merged into
     * the line above. A later write to the same line replaces the earlier one.
     */
    private Map<Integer, String> fixedLineMap = new HashMap<>();

    /**
     * Depths from getTheNodeDepthInAST are counted up to this node.
     */
    private IASTNode rootNode;

    private static final int LIMIT_FILE_LENGTH = 300000;

    /**
     * Top-level lists spanning more lines than this are skipped.
     */
    private static final int LIMIT_ARRAY_LENGTH = 10000;

    /**
     * The offset map is held by reference, and the fixer must already know its line break because
     * it is read here.
     */
    public InitializerIndentFormatter(Map<Integer, Integer> perLineOffsetOfFileCode, GenericDefectFixer fixer,
            IASTNode rootNode) {
        this.perLineOffsetOfFileCode = perLineOffsetOfFileCode;
        this.fixer = fixer;
        lineBreak = fixer.getLineBreak();
        this.rootNode = rootNode;
    }

    /**
     * 遍历整个节点树,寻找数组和结构体的初始化，计算每个子节点在每一行的缩进情况存储到缩进表中
     *
     */
    private void checkArrayDeclarator(IASTNode node, Map<Integer, List<List<Integer>>> indentRetMap) {
        // Iterative depth-first walk from the top-level list; each initializer list met files its
        // children's rows under its own depth.
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(node);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (currentNode instanceof IASTInitializerList) {
                IASTNode parentNode = currentNode.getParent();
                int start = currentNode.getFileLocation().getStartingLineNumber();
                // Depth is the number of parent steps up to rootNode, so sibling lists share a key
                // in indentRetMap.
                int deep = getTheNodeDepthInAST(currentNode);

                // 主要用于过滤如下形式的初始化
                // aa_bb[2] = { AA, BB },
                try {
                    // A list written on one line together with its one-line parent or its equals
                    // sign is skipped with its whole subtree, since this continue also bypasses
                    // pushing its children.
                    if (isChildListSameLineWithParent(currentNode)) {
                        continue;
                    }
                } catch (IndexOutOfBoundsException e) {
                    logger.info("checkArrayDeclarator");
                    if (logger.isInfoEnabled()) {
                        logger.info("" + start);
                    }
                    logger.info(fixer.getCurrentFilePath());
                }

                // Lets the nested-list check in calcIndentation accept the '= {' form on this
                // line.
                if (parentNode instanceof IASTEqualsInitializer) {
                    equalsInitLine = parentNode.getFileLocation().getStartingLineNumber();
                }

                // 节点可能是初始化列表的节点，也可能是初始化列表的子节点
                List<IASTNode> initListChildNode = new ArrayList<>();
                List<IASTNode> notInitListChildNode = new ArrayList<>();
                for (IASTNode son : currentNode.getChildren()) {
                    if (son instanceof IASTInitializerList) {
                        initListChildNode.add(son);
                    } else {
                        notInitListChildNode.add(son);
                    }
                }

                // 唯一标识父节点，方便保存和查找数据
                if (!initParentNodeMark.contains(currentNode)) {
                    initParentNodeMark.add(currentNode);
                }

                // 开始计算当前节点的子节点们的缩进情况
                calcIndentation(initListChildNode, notInitListChildNode, deep, indentRetMap);
            }

            // Children are pushed after this node's rows are recorded, so deeper lists come later
            // and find their parent already marked.
            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    /**
     * True when the node fits on one line and its parent is the equals initializer or also fits on
     * one line, as with the inner { AA, BB } of a one-line entry.
     */
    private boolean isChildListSameLineWithParent(IASTNode node) {
        IASTNode parentNode = node.getParent();
        if (isNodeEndNumberEqualstoStart(node)) {
            return parentNode instanceof IASTEqualsInitializer || isNodeEndNumberEqualstoStart(parentNode);
        }
        return false;
    }

    private boolean isNodeEndNumberEqualstoStart(IASTNode node) {
        return node.getFileLocation().getEndingLineNumber() == node.getFileLocation().getStartingLineNumber();
    }

    /**
     * 规则主入口
     *
     */
    public Map<Integer, String> checkAllDeclaratorOfFile(IASTNode node) {
        // Walks the whole tree. A list directly under an equals initializer is processed as a
        // unit, and its subtree is not pushed because that branch ends in continue.
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(node);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (currentNode instanceof IASTInitializerList) {
                IASTNode parentNode = currentNode.getParent();
                if (parentNode instanceof IASTEqualsInitializer) {
                    if (currentNode.getFileLocation().getEndingLineNumber()
                            - currentNode.getFileLocation().getStartingLineNumber() + 1 > LIMIT_ARRAY_LENGTH) {
                        continue;
                    }

                    equalsInitLine = parentNode.getFileLocation().getStartingLineNumber();
                    currentCompleteInitListNode = (IASTInitializerList) currentNode;

                    Map<Integer, List<List<Integer>>> indentRetMap = new HashMap<>();

                    // 从这个地方开始遍历并计算缩进
                    checkArrayDeclarator(currentNode, indentRetMap);
                    // Kept so reInitGlobalVar can clear this map once the list is done.
                    spceficInitListIndentRetMap = indentRetMap;
                    // An empty map means no element started a line in a checked form, so nothing
                    // is aligned and no closing brace is moved.
                    if (indentRetMap.size() > 0) {
                        // 检测子节点
                        judgeChildInitList(indentRetMap);

                        // 判断是否需要修复以及修复收尾的 }
                        if (!initializerListMap.isEmpty()) {
                            // Nested lists whose brace was not handled during alignment get a
                            // brace matched to their own start line.
                            for (Map.Entry<List<Integer>, IASTInitializerList> entry : initializerListMap.entrySet()) {
                                List<Integer> key = entry.getKey();
                                IASTInitializerList initializerListNode = entry.getValue();
                                int lineNum = initializerListNode.getFileLocation().getStartingLineNumber();
                                if (!fixedRightBraceMap.containsKey(lineNum)) {
                                    int targetSpaceCnt = 0;
                                    // Raw leading width of the list's start line;
                                    // fixSpecificNodeRightBrace may still add one step for a list
                                    // that opens mid-line.
                                    targetSpaceCnt = getWhiteSpaceNumberOfOneLineCodeHeader(lineNum);
                                    fixSpecificNodeRightBrace(initializerListNode, targetSpaceCnt, false);
                                }
                            }
                        }

                        // 对整个初始化列表的最后一个 } 进行修复
                        int lineNo = currentCompleteInitListNode.getFileLocation().getStartingLineNumber();
                        // Index of the opening brace within its line, derived from the node
                        // offset.
                        int braceIndent = calcLineIndentation(currentCompleteInitListNode, lineNo - 1, false).get(LEFT_INDENT_VAL_INDEX);
                        int lineIndent = getWhiteSpaceNumberOfOneLineCodeHeader(lineNo);
                        int targetRightBraceIndent;
                        // When the first row sits exactly one step past the start line, the
                        // closing brace goes back to the start line's width; for example, 'int a[]
                        // = {' at width 0 with rows at 4 puts the brace at 0. Otherwise the brace
                        // lines up under the opening brace's column.
                        if (completeInitListRightBraceFixedWhiteSpaCnt == lineIndent + INDENT_CNT) {
                            targetRightBraceIndent = lineIndent;
                        } else {
                            targetRightBraceIndent = getWhiteSpaceNumber(lineNo, braceIndent);
                        }
                        fixSpecificNodeRightBrace(currentCompleteInitListNode, targetRightBraceIndent, true);
                    }

                    // 重置全局变量
                    reInitGlobalVar();
                    continue;
                }
            }

            // Children are pushed only for nodes that are not top-level lists.
            Stream.of(currentNode.getChildren()).forEach(nodeStack::push);
        }

        // The same map object is returned on every call, so results accumulate.
        return fixedLineMap;
    }

    private void judgeChildInitList(Map<Integer, List<List<Integer>>> indentRetMap) {
        // Regroups the rows through CxxCodeUtils.transResultMapToNewMap, and each resulting key is
        // passed on as the node mark.
        Map<Integer, List<List<Integer>>> newIndentRetMap = CxxCodeUtils.transResultMapToNewMap(indentRetMap);
        newIndentRetMap.forEach(this::checkTheSpecificChildNodeIndentRetList);
    }

    private void checkTheSpecificChildNodeIndentRetList(int nodeMark, List<List<Integer>> indentList) {
        // Mark -1 stands for a parent not found in initParentNodeMark, and its rows are ignored.
        if (nodeMark == -1) {
            return;
        }
        // 以节点深度为 key，同一深度下的所有子节点为 values 构建数据结构
        Map<Integer, List<List<Integer>>> newIndentRetMap = new HashMap<>();
        // The rows are split by the depth read at index 3 into three-slot rows, with one alignment
        // pass per depth; nodeMarkSet mirrors the keys already in the map.
        Set<Integer> nodeMarkSet = new HashSet<>();
        for (List<Integer> indent : indentList) {
            int leftIndentVal = indent.get(LEFT_INDENT_VAL_INDEX);
            int rightIndentVal = indent.get(RIGHT_INDENT_VAL_INDEX);
            int lineNum = indent.get(LINE_NUM_INDEX);
            int nodeDeep = indent.get(NODE_DEPTH_INDEX);
            List<List<Integer>> indentListTmp;
            if (nodeMarkSet.contains(nodeDeep)) {
                indentListTmp = newIndentRetMap.get(nodeDeep);
            } else {
                indentListTmp = new ArrayList<>();
                nodeMarkSet.add(nodeDeep);
            }

            List<Integer> indentTmp = new ArrayList<>();
            indentTmp.add(leftIndentVal);
            indentTmp.add(rightIndentVal);
            indentTmp.add(lineNum);

            indentListTmp.add(indentTmp);
            newIndentRetMap.put(nodeDeep, indentListTmp);
        }

        newIndentRetMap.forEach((key, value) -> checkTheSpecificNodeDeepIndentRet(nodeMark, key, value));
    }

    private void checkTheSpecificNodeDeepIndentRet(int nodeMark, int nodeDeep, List<List<Integer>> indentList) {
        // Sorting by line makes the earliest row the reference that every later line is aligned
        // to.
        indentList.sort(Comparator.comparing(o -> o.get(LINE_NUM_INDEX)));
        List<List<Integer>> indentListBackup = new ArrayList<>();
        // The backup is the same list object, so isLeftAligned sees the rows already sorted.
        indentListBackup = indentList;
        // The alignment style is chosen from the raw character indexes before the first row is
        // adjusted.
        boolean isLeftAligned = isLeftAligned(indentListBackup);
        int firstLeftIndent = -1;
        int firstRightIndent = -1;
        int firstLineNum = -1;
        int lastLineForRef = -1;
        int lastLineIndentVal = -1;
        int currentLineWhitespaceNumber = -1;
        int firstLineWhitespaceNumberLeftAligned = -1;
        int firstLineWhitespaceNumberRightAligned = -1;
        int lastLineWhitespaceNumber = -1;
        int firstInitListFixedWhiteSpaceCnt = -1;
        Set<Integer> hasBeenCheckedLineSet = new HashSet<>();
        for (int i = 0; i < indentList.size(); i++) {
            List<Integer> indent = indentList.get(i);
            int leftIndentVal = indent.get(LEFT_INDENT_VAL_INDEX);
            int rightIndentVal = indent.get(RIGHT_INDENT_VAL_INDEX);
            int lineNum = indent.get(LINE_NUM_INDEX);

            // 第一个成员为错位基准线，其他成员按照基准线进行修复
            if (i == 0) {
                firstLineNum = lineNum;
                firstLeftIndent = leftIndentVal;
                firstRightIndent = rightIndentVal;

                // 与AST父节点不在同一行
                if (isBeginAtANewLine(firstLeftIndent, lineNum)) {
                    // The reference is the closest line above that is neither blank nor comment;
                    // the first row should sit one step (4 columns) deeper than it.
                    lastLineForRef = findTheNearestNotCommentLine(lineNum - 1);
                    lastLineIndentVal = getTheLineCodeIndent(lastLineForRef);
                    // Visual columns: tabs expand to the next multiple of 4, and shifts scheduled
                    // earlier are added.
                    currentLineWhitespaceNumber = getWhiteSpaceNumber(lineNum, leftIndentVal);
                    lastLineWhitespaceNumber = getWhiteSpaceNumber(lastLineForRef, lastLineIndentVal);
                    // For example, with the reference at column 4 and the first row at 6, the
                    // target is 8: the line is rewritten with 8 spaces and a shift of +2 is
                    // recorded. With no reference line the lookups give -1 and then 0, so the
                    // target is 4.
                    if (currentLineWhitespaceNumber - lastLineWhitespaceNumber != INDENT_CNT) {
                        int whitespaceNumber = lastLineWhitespaceNumber + INDENT_CNT;
                        saveDefectInstance(whitespaceNumber, leftIndentVal, lineNum);
                        linePrefixDelta.put(fixer.getCurrentFilePath(), lineNum,
                                whitespaceNumber - currentLineWhitespaceNumber);

                        // 对其缩进为 lastLineWhitespaceNumber + INDENT_CNT
                        if (firstRightIndent >= 0) {
                            int diff = firstRightIndent - firstLeftIndent;
                            firstLineWhitespaceNumberRightAligned = whitespaceNumber + diff;
                        }
                        firstLineWhitespaceNumberLeftAligned = whitespaceNumber;
                        // The row is updated to the new columns, but later rows read the locals
                        // set here.
                        indentList.get(i).set(LEFT_INDENT_VAL_INDEX, firstLineWhitespaceNumberLeftAligned);
                        indentList.get(i).set(RIGHT_INDENT_VAL_INDEX, firstLineWhitespaceNumberRightAligned);
                        firstInitListFixedWhiteSpaceCnt = whitespaceNumber;
                    } else {
                        // 无错
                        if (firstRightIndent >= 0) {
                            int diff = firstRightIndent - firstLeftIndent;
                            firstLineWhitespaceNumberRightAligned = currentLineWhitespaceNumber + diff;
                        }
                        firstLineWhitespaceNumberLeftAligned = currentLineWhitespaceNumber;
                        firstInitListFixedWhiteSpaceCnt = currentLineWhitespaceNumber;
                    }
                } else { // 与AST父节点在同一行
                    // The first item shares its line with earlier text, so its current columns are
                    // taken as the reference without change.
                    lastLineIndentVal = getTheLineCodeIndent(lineNum);
                    lastLineWhitespaceNumber = getWhiteSpaceNumber(lineNum, lastLineIndentVal);
                    if (firstRightIndent >= 0) {
                        firstLineWhitespaceNumberRightAligned = getWhiteSpaceNumber(lineNum, firstRightIndent);
                    }
                    firstLineWhitespaceNumberLeftAligned = getWhiteSpaceNumber(lineNum, firstLeftIndent);
                    firstInitListFixedWhiteSpaceCnt = firstLineWhitespaceNumberLeftAligned;
                }
                // Fixes the closing brace of a nested list registered under this parent, depth and
                // line, if any, using the first row's target width.
                fixIinitListRightBrace(nodeMark, nodeDeep, lineNum, firstInitListFixedWhiteSpaceCnt, false);
            } else {
                if (lineNum != firstLineNum) {
                    // Only the first row on each line is aligned, but the other rows on that line
                    // still reach the brace fix below.
                    if (hasBeenCheckedLineSet.contains(lineNum)) {
                        continue;
                    }
                    hasBeenCheckedLineSet.add(lineNum);

                    int currentLineWhitespaceNumberLeftAligned = getWhiteSpaceNumber(lineNum, leftIndentVal);
                    int currentLineWhitespaceNumberRightAligned = getWhiteSpaceNumber(lineNum, rightIndentVal);

                    // Left alignment moves the line so the item starts at the first row's column.
                    // Right alignment makes the item end where the first row ends; for example, a
                    // first end of 20 and an item spanning 3 to 10 give a new start of 13.
                    if (isLeftAligned) {
                        saveDefectInstance(firstLineWhitespaceNumberLeftAligned, leftIndentVal, lineNum);
                        linePrefixDelta.put(fixer.getCurrentFilePath(), lineNum,
                                firstLineWhitespaceNumberLeftAligned - currentLineWhitespaceNumberLeftAligned);
                    } else if (firstLineWhitespaceNumberRightAligned != -1) {
                        int fixedIndent = firstLineWhitespaceNumberRightAligned - (rightIndentVal - leftIndentVal);
                        saveDefectInstance(fixedIndent, leftIndentVal, lineNum);
                        linePrefixDelta.put(fixer.getCurrentFilePath(), lineNum,
                                firstLineWhitespaceNumberRightAligned - currentLineWhitespaceNumberRightAligned);
                    }
                }
                // The brace target is the first row's width, not this row's own.
                fixIinitListRightBrace(nodeMark, nodeDeep, lineNum, firstInitListFixedWhiteSpaceCnt, false);
            }
        }

        // Mark 0 is the first list registered in initParentNodeMark, and its reference width
        // decides the final brace in checkAllDeclaratorOfFile.
        if (nodeMark == 0) {
            completeInitListRightBraceFixedWhiteSpaCnt = firstInitListFixedWhiteSpaceCnt;
        }
    }

    private boolean isLeftAligned(List<List<Integer>> indentList) {
        Preconditions.checkNotNull(indentList);

        // Counts how many rows share each left index and each right index (ignoring -1), then
        // compares the largest counts, with ties going to left. For example, lefts 4, 4, 8 (max 2)
        // and rights 12, 12, 12 (max 3) give right alignment. With no right edges the right
        // maximum is Integer.MIN_VALUE, so left wins.
        Map<Integer, Integer> leftAlignedMap = new HashMap<>();
        Map<Integer, Integer> rightAlignedMap = new HashMap<>();
        for (List<Integer> indent : indentList) {
            int leftIndentTmp = indent.get(LEFT_INDENT_VAL_INDEX);
            int rightIndentTmp = indent.get(RIGHT_INDENT_VAL_INDEX);

            Integer leftCnt = leftAlignedMap.get(leftIndentTmp);
            leftAlignedMap.put(leftIndentTmp, leftCnt == null ? 1 : leftCnt + 1);

            if (rightIndentTmp != -1) {
                Integer rightCnt = rightAlignedMap.get(rightIndentTmp);
                rightAlignedMap.put(rightIndentTmp, rightCnt == null ? 1 : rightCnt + 1);
            }
        }
        // collect left alignment
        int leftAlignedCnt = getMaxValueInMap(leftAlignedMap);
        // collect right alignment
        int rightAlignedCnt = getMaxValueInMap(rightAlignedMap);

        return leftAlignedCnt >= rightAlignedCnt;
    }

    private int getMaxValueInMap(Map<Integer, Integer> rightAlignedMap) {
        Preconditions.checkNotNull(rightAlignedMap);

        // An empty map returns Integer.MIN_VALUE, so any real count compares larger.
        int maxVal = Integer.MIN_VALUE;
        for (Map.Entry<Integer, Integer> entry : rightAlignedMap.entrySet()) {
            Integer val = entry.getValue();
            if (val > maxVal) {
                maxVal = val;
            }
        }

        return maxVal;
    }

    private void fixIinitListRightBrace(int nodeMark, int nodeDeep, int lineNum, int targetWhiteSpaceCnt,
            boolean isCompleteArray) {
        // Matches the key addToRightBraceCheckRetMap built, so only a nested list whose parent
        // mark, parent depth and start line equal this row's values is fixed.
        List<Integer> initListKeyTmp = new ArrayList<>();
        initListKeyTmp.add(nodeMark);
        initListKeyTmp.add(nodeDeep);
        initListKeyTmp.add(lineNum);

        IASTInitializerList initListNode;
        if (isCompleteArray) {
            initListNode = currentCompleteInitListNode;
        } else {
            if (!initListValExisted(initListKeyTmp)) {
                return;
            }

            initListNode = initializerListMap.get(initListKeyTmp);
        }
        fixSpecificNodeRightBrace(initListNode, targetWhiteSpaceCnt, isCompleteArray);
    }

    private void fixSpecificNodeRightBrace(IASTInitializerList initListNode, int targetWhiteSpaceCnt,
            boolean isEndBraceOfWholeInitList) {
        int endLine = initListNode.getFileLocation().getEndingLineNumber();
        int startLine = initListNode.getFileLocation().getStartingLineNumber();
        String initListEndLineStr = fixer.getCurrentFileLines().get(endLine - 1);
        String initListStartLineStr = fixer.getCurrentFileLines().get(startLine - 1);

        // Indent value from CxxCodeUtils.calcNodeIndentation for the list's start, compared below
        // with the leading width of its start line.
        int initNodeIndent = CxxCodeUtils.calcNodeIndentation(initListNode, startLine - 1, perLineOffsetOfFileCode);
        int startLineSpaceCnt = getWhiteSpaceNumberOfOneLineCodeHeader(startLine);
        // -1 means no target was found, so the brace follows its start line.
        if (targetWhiteSpaceCnt == -1) {
            targetWhiteSpaceCnt = startLineSpaceCnt;
        }

        // For a nested list whose computed indent exceeds the start line's leading width, the
        // brace goes one step deeper than that line; the final brace of the whole list keeps its
        // given target.
        if ((initNodeIndent > startLineSpaceCnt) && !isEndBraceOfWholeInitList) {
            targetWhiteSpaceCnt = startLineSpaceCnt + INDENT_CNT;
        }

        // When the end line begins, after blanks and an optional comment, with '}', only its
        // leading whitespace is replaced, and only if that width differs from the target.
        if (initListEndLineStr.matches("^\\s*(/*.*\\*/){0,}\\s*}.*")) {
            int oldWhiteSpaceCnt = getWhiteSpaceNumberOfOneLineCodeHeader(endLine);
            if (targetWhiteSpaceCnt != oldWhiteSpaceCnt) {
                fixedRightBraceMap.put(startLine, targetWhiteSpaceCnt);
                // Index of the first non-blank character, with a tab counted as one;
                // saveDefectInstance treats it as the end of the old prefix.
                int oldWhiteSpaceIndex =
                        initListEndLineStr.length() - initListEndLineStr.replaceFirst("^[ \\t]*", "").length();
                saveDefectInstance(targetWhiteSpaceCnt, oldWhiteSpaceIndex, endLine);
            }
        }

        // 构造目标缩进的空白前缀
        StringBuilder targetWhiteSpaceStr = new StringBuilder();
        for (int i = 0; i < targetWhiteSpaceCnt; i++) {
            targetWhiteSpaceStr.append(" ");
        }

        // 开始行以 { 结尾而闭合大括号不在单独一行时，将闭合大括号移到新的一行
        String reg = ".*\\{\\s*(//.*)?|(/\\*.*\\*/)*\\s*$";

        String reg2 = "^\\s*(/*.*\\*/){0,}\\s*}.*";

        // matches() needs the whole start line to fit one alternative of reg: either text ending
        // in '{' with an optional // comment, or a line of only block comments and whitespace.
        if (initListStartLineStr.matches(reg) && !initListEndLineStr.matches(reg2)) {
            // The greedy '.*' before group 2 lands the match on the last '}' of the line; for
            // example, '    1, 2 };' with target 4 becomes '    1, 2 ', then a line break, then '
            // };'.
            Matcher matcher = RIGHT_BRACE_PATTERN.matcher(initListEndLineStr);

            if (matcher.find()) {
                int rightBraceStart = matcher.start(2);
                String fixedLineContent =
                        initListEndLineStr.substring(0, rightBraceStart) + lineBreak + targetWhiteSpaceStr.toString()
                                + initListEndLineStr.substring(rightBraceStart, initListEndLineStr.length());
                // Overwrites any rewrite of the end line stored by saveDefectInstance above.
                fixedLineMap.put(endLine, fixedLineContent);

                fixedRightBraceMap.put(startLine, targetWhiteSpaceCnt);
            }
        }

        // 开始行 { 之后跟随内容而闭合大括号单独一行时
        String reg3 = ".*\\{.*(/\\*.*\\*/){0,}.*\\w+\\s*$";
        String reg4 = "^\\s*(/\\*.*\\*/){0,}\\s*}.*";

        // The start line must contain '{' and end in a word character, and the end line must begin
        // with '}'. For example, consecutive lines 'int a[] = {1, 2' and '};' become 'int a[] =
        // {1, 2 };'.
        if (initListStartLineStr.matches(reg3) && initListEndLineStr.matches(reg4)) {
            // 将闭合大括号合并到前一行末尾
            String lastLineStrOfEndLine = fixer.getCurrentFileLines().get(endLine - 2);
            String fixedLineContent = lastLineStrOfEndLine + " " + initListEndLineStr.trim();
            fixedLineMap.put(endLine - 1, fixedLineContent);
            // null marks the end line as merged into the line above.
            fixedLineMap.put(endLine, null);

            fixedRightBraceMap.put(startLine, targetWhiteSpaceCnt);
        }
    }

    private int getWhiteSpaceNumber(int lineNumber, int focusedIndex) {
        int whiteSpaceNumber = 0;
        try {
            String currentLineContent = fixer.getCurrentFileLines().get(lineNumber - 1);

            int contentSize = currentLineContent.length();
            for (int i = 0; i < focusedIndex && i < contentSize; i++) {
                char currentChar = currentLineContent.charAt(i);
                if (currentChar == '\t') {
                    whiteSpaceNumber = (whiteSpaceNumber / INDENT_CNT + 1) * INDENT_CNT;
                } else {
                    whiteSpaceNumber++;
                }
            }

            if (linePrefixDelta.contains(fixer.getCurrentFilePath(), lineNumber)) {
                whiteSpaceNumber += (Integer) linePrefixDelta.get(fixer.getCurrentFilePath(), lineNumber);
            }
        } catch (Exception e) {
            logger.error("error at: " + fixer.getCurrentFilePath() + " at line: " + lineNumber);
            logger.error(e.getMessage());
        }
        return whiteSpaceNumber;
    }

    private int getWhiteSpaceNumberOfOneLineCodeHeader(int lineNumber) {
        String currentLineContent = fixer.getCurrentFileLines().get(lineNumber - 1);
        // Measures only the leading blanks, expanding tabs as getWhiteSpaceNumber does but without
        // the scheduled shift; for example, a tab then two spaces gives 6. The line must exist,
        // since failures are not caught here.
        int whiteSpaceNumber = 0;
        for (int i = 0; i < currentLineContent.length(); i++) {
            char currentChar = currentLineContent.charAt(i);
            if (currentChar == '\t') {
                // 制表符补齐到下一个 INDENT_CNT 的整数倍
                whiteSpaceNumber = (whiteSpaceNumber / INDENT_CNT + 1) * INDENT_CNT;
            } else if (currentChar == ' ') {
                whiteSpaceNumber++;
            } else {
                break;
            }
        }

        return whiteSpaceNumber;
    }

    private String saveDefectInstance(int whitespaceNumber, int currentBuggyLineIndentValue,
            int currentBuggyLineNumber) {
        // Rewrites one line so the text from index currentBuggyLineIndentValue onward starts after
        // whitespaceNumber spaces, and stores the line in fixedLineMap only if it changed.
        StringBuilder prefix = new StringBuilder();
        for (int j = 0; j < whitespaceNumber; j++) {
            prefix.append(" ");
        }

        String fixedLine;
        try {
            String currentFileLine = fixer.getCurrentFileLines().get(currentBuggyLineNumber - 1);
            // The index is clamped so substring cannot run past the end of the line.
            if (currentBuggyLineIndentValue > currentFileLine.length()) {
                currentBuggyLineIndentValue = currentFileLine.length();
            }

            String prefixContent = currentFileLine.substring(0, currentBuggyLineIndentValue);
            String trimmedPrefixContent = prefixContent.trim();
            // With non-blank text before the index, the line is split so the item starts a new
            // line after the target prefix when text follows; when only blanks follow, the earlier
            // text is re-indented instead.
            if (!trimmedPrefixContent.equals("")) {
                fixedLine = prefixContent;
                String afterLinePart = currentFileLine.substring(currentBuggyLineIndentValue);
                String trimedAfterLinePart = afterLinePart.trim();
                if (trimedAfterLinePart.length() > 0) {
                    fixedLine = fixedLine + lineBreak + prefix
                            + currentFileLine.substring(currentBuggyLineIndentValue);
                } else {
                    fixedLine = prefix + trimmedPrefixContent;
                }

            } else {
                // Only whitespace precedes the index, so it is replaced; for example, '  {1, 2},'
                // with index 2 and target 4 gives '    {1, 2},'.
                fixedLine = prefix + currentFileLine.substring(currentBuggyLineIndentValue);
            }

            if (!fixedLine.equals(currentFileLine)) {
                fixedLineMap.put(currentBuggyLineNumber, fixedLine);
            }
        } catch (Exception e) {
            logger.error("error at: " + fixer.getCurrentFilePath() + " at line: " + currentBuggyLineNumber
                    + " with message: " + e.getMessage());
        }
        return prefix.toString();
    }

    private int findTheNearestNotCommentLine(int line) {
        // Takes a 1-based line, scans upward starting at that line, and returns the first 1-based
        // code line, or -1 when none exists or the input is below 1.
        int nearestLine = -1;
        if (line < 1) {
            return nearestLine;
        }

        // 整行为单行注释
        String regexForSingleComment = "^\\s*(?://.*|/\\*.*\\*/\\s*)";
        // 多行注释结束，且后面没有内容
        String regexForNultiCommentEnd = ".*\\*/\\s*$";
        // 多行注释的开始
        String regexForNultiCommentStart = ".*/\\*.*";
        // 注释在内容后
        String regexForCommentAfterContent = ".*/\\*.*\\*/";
        // 注释在内容中间, 取 { 左
        String regexForCommentWithinContent = ".*/\\*.*\\*/\\s*\\{\\s*";
        // 空白行
        String regexForBlankLine = "\\s*";

        boolean isMultiCommentEndFlag = false;
        boolean isMultiCommentStartFlag = false;

        for (int i = line - 1; i >= 0; i--) {
            String lineCodeTmp = fixer.getCurrentFileLines().get(i);
            // Blank lines and lines holding only a comment are passed over.
            if (lineCodeTmp.matches(regexForSingleComment) || lineCodeTmp.matches(regexForBlankLine)) {
                continue;
            }

            if (lineCodeTmp.matches(regexForNultiCommentEnd) && !lineCodeTmp.matches(regexForCommentAfterContent)) {
                isMultiCommentEndFlag = true;
                continue;
            } else if (lineCodeTmp.matches(regexForNultiCommentStart)
                    && !lineCodeTmp.matches(regexForCommentAfterContent)
                    && !lineCodeTmp.matches(regexForCommentWithinContent)) {
                isMultiCommentStartFlag = true;
                if (isMultiCommentEndFlag) {
                    isMultiCommentStartFlag = false;
                    isMultiCommentEndFlag = false;
                }
                if (i == 0) {
                    nearestLine = i + 1;
                    return nearestLine;
                }
                continue;
            } else if (!isMultiCommentStartFlag && !isMultiCommentEndFlag) {
                nearestLine = i + 1;
                return nearestLine;
            }
        }
        return nearestLine;
    }

    /**
     * Counts leading spaces and tabs, one per character. Returns -1 for a line before the start of
     * the file.
     */
    private int getTheLineCodeIndent(int lastLineForRef) {
        if (lastLineForRef < 1) {
            return -1;
        }

        String lineCode = fixer.getCurrentFileLines().get(lastLineForRef - 1);
        char[] lineCodeChrArr = lineCode.toCharArray();
        int whiteSpaceCnt = 0;
        for (char chr : lineCodeChrArr) {
            if (chr == ' ' || chr == '\t') {
                whiteSpaceCnt++;
            } else {
                break;
            }
        }
        return whiteSpaceCnt;
    }

    private boolean isBeginAtANewLine(int indentVal, int lineNum) {
        // -1 stands for no line and gives false.
        if (lineNum == -1) {
            return false;
        }

        String lineCode = fixer.getCurrentFileLines().get(lineNum - 1);
        char[] lineCodeChrArr = lineCode.toCharArray();
        int whiteSpaceCnt = 0;
        for (char chr : lineCodeChrArr) {
            if (chr == ' ' || chr == '\t') {
                whiteSpaceCnt++;
            } else {
                break;
            }
        }

        // True when indentVal, a character index from calcLineIndentation, equals the count of
        // leading spaces and tabs, each counted once, which means the item is the first non-blank
        // character.
        return indentVal == whiteSpaceCnt;
    }

    private void reInitGlobalVar() {
        equalsInitLine = -1;
        // Emptying these makes depths and parent marks restart, with marks counting from 0 again,
        // for the next top-level list.
        existedNodeDepthSet.clear();
        initParentNodeMark.clear();
        spceficInitListIndentRetMap.clear();
        initializerListMap.clear();
    }

    /**
     * 计算非初始化列表的数据类型，主要是获取数据的整行缩进和起始位置
     *
     */
    private void calcIndentation(List<IASTNode> initListChildNode, List<IASTNode> notInitListChildNode, int nodeDeep,
            Map<Integer, List<List<Integer>>> indentRetMap) {
        List<List<Integer>> indentRetList;

        // A depth already seen in this list reuses its stored rows; otherwise a new list starts
        // and the depth is marked. addToIndentResultMap still appends to the map's entry whenever
        // one exists.
        if (isDepthFirstCalc(nodeDeep) && indentRetMap.get(nodeDeep) != null) {
            indentRetList = indentRetMap.get(nodeDeep);
        } else {
            indentRetList = new ArrayList<>();
            existedNodeDepthSet.add(nodeDeep);
        }

        // 初始化列表的处理方法
        calcIndentation(initListChildNode, nodeDeep, indentRetMap, indentRetList);

        // 非初始化列表的处理
        int preLine = -1;
        for (int i = 0; i < notInitListChildNode.size(); i++) {
            IASTNode curNotInitListNode = notInitListChildNode.get(i);
            // One-line items inside a one-line parent are skipped; if the first child is skipped,
            // the depth is unmarked so the next call at this depth starts a fresh list.
            if (isChildListSameLineWithParent(curNotInitListNode)) { // 过滤不合法数据，这里指的是放在同一行的单个数据
                if (i == 0) {
                    existedNodeDepthSet.remove(nodeDeep);
                }
                continue;
            }

            int startLineNum = curNotInitListNode.getFileLocation().getStartingLineNumber();
            // After a recorded row, later items on the same line are passed over, but a line that
            // fails needCheckArrayList can be retried by the next item on it.
            if (startLineNum != preLine) {
                String lineCode = fixer.getCurrentFileLines().get(startLineNum - 1);
                // Left is the item's start index in its line, and right is the start plus its raw
                // text length.
                List<Integer> leftAndRightIndentList = calcLineIndentation(curNotInitListNode, startLineNum - 1, true);
                int leftIndent = leftAndRightIndentList.get(LEFT_INDENT_VAL_INDEX);
                int rightIndent = leftAndRightIndentList.get(RIGHT_INDENT_VAL_INDEX);
                // CxxCodeUtils.needCheckArrayList decides from the line text and start index
                // whether this item takes part in alignment.
                boolean needCheck = CxxCodeUtils.needCheckArrayList(lineCode, leftIndent);
                if (needCheck) {
                    // Mark of the parent list, found with equals in initParentNodeMark.
                    int parentNodeMark = getParentNodeMark(notInitListChildNode.get(i));
                    addToIndentResultMap(leftIndent, rightIndent, startLineNum, parentNodeMark, nodeDeep, indentRetList,
                            indentRetMap);
                    preLine = startLineNum;
                }
            }
        }
    }

    /**
     * 初始化列表的处理
     *
     */
    private void calcIndentation(List<IASTNode> initListChildNode, int nodeDeep,
            Map<Integer, List<List<Integer>>> indentRetMap, List<List<Integer>> indentRetList) {
        int preLine = -1;
        for (int i = 0; i < initListChildNode.size(); i++) {
            int startLine = initListChildNode.get(i).getFileLocation().getStartingLineNumber();
            int parentNodeMark = getParentNodeMark(initListChildNode.get(i));

            // 保存所有子初始化列表，供后续检查和修复其闭合大括号
            addToRightBraceCheckRetMap(parentNodeMark, nodeDeep, startLine,
                    (IASTInitializerList) initListChildNode.get(i));

            // Registration happens before this filter, so a skipped one-line list can still have
            // its brace moved by checkAllDeclaratorOfFile.
            if (isChildListSameLineWithParent(initListChildNode.get(i))) { // 过滤不合法数据，这里指的是放在同一行的单个括号
                if (i == 0) {
                    existedNodeDepthSet.remove(nodeDeep);
                }
                continue;
            }

            if (startLine != preLine) {
                String lineCode = fixer.getCurrentFileLines().get(startLine - 1);
                String regex = "";
                // On the equals line the list must follow '= {'; on any other line it must begin,
                // after blanks, with '{'. A list that opens after other text gets no row.
                if (startLine == equalsInitLine) {
                    regex = "^.*\\s*=\\s*\\{{1,}.*";
                } else {
                    regex = "^\\s*\\{{1,}.*";
                }
                if (!lineCode.matches(regex)) {
                    // 初始化列表非下一行的情况不进行修复
                    if (i == 0) {
                        existedNodeDepthSet.remove(nodeDeep);
                    }
                } else {
                    List<Integer> leftAndRightIndentList =
                            calcLineIndentation(initListChildNode.get(i), startLine - 1, false);
                    addToIndentResultMap(leftAndRightIndentList.get(LEFT_INDENT_VAL_INDEX),
                            leftAndRightIndentList.get(RIGHT_INDENT_VAL_INDEX), startLine, parentNodeMark, nodeDeep,
                            indentRetList, indentRetMap);
                    preLine = startLine;
                }
            }
        }
    }

    private void addToRightBraceCheckRetMap(int parentNodeMark, int nodeDeep, int startLine,
            IASTInitializerList iastInitializerListNode) {
        // A later list with the same parent mark, depth and start line replaces the earlier one.
        List<Integer> initListMapKey = new ArrayList<>();
        initListMapKey.add(parentNodeMark);
        initListMapKey.add(nodeDeep);
        initListMapKey.add(startLine);

        initializerListMap.put(initListMapKey, iastInitializerListNode);
    }

    private void addToIndentResultMap(int leftAlignedIndent, int rightAlignedIndent, int startLine, int parentNodeMark,
            int nodeDeep, List<List<Integer>> indentRetList, Map<Integer, List<List<Integer>>> indentRetMap) {
        Preconditions.checkNotNull(indentRetList);
        Preconditions.checkNotNull(indentRetMap);

        // For each parent mark and line only the leftmost item is kept: a new row is dropped when
        // an existing one starts at the same or a smaller index, and otherwise it replaces rows
        // that start further right. For example, items at 4 and 12 on one line keep 4.
        if (existedSameLineAndSameMarkAndLesserIndentData(nodeDeep, parentNodeMark, startLine, leftAlignedIndent,
                indentRetList, indentRetMap)) {
            return;
        }

        // When the depth already has a map entry, the returned list is a filtered copy of it, so
        // the row goes into what the map holds rather than into the caller's list.
        indentRetList = rmSameLineAndSameMarkGreaterIndentData(nodeDeep, parentNodeMark, startLine, leftAlignedIndent,
                indentRetList, indentRetMap);

        // 4个信息 leftIndent, rightIndent, lineNumber, parentNodeMark
        List<Integer> indentList = new ArrayList<>();
        indentList.add(leftAlignedIndent);
        indentList.add(rightAlignedIndent);
        indentList.add(startLine);
        indentList.add(parentNodeMark);

        indentRetList.add(indentList);
        indentRetMap.put(nodeDeep, indentRetList);
    }

    private List<List<Integer>> rmSameLineAndSameMarkGreaterIndentData(int nodeDeep, int parentNodeMark, int startLine,
            int leftAlignedIndent, List<List<Integer>> indentRetList, Map<Integer, List<List<Integer>>> indentRetMap) {
        if (!indentRetMap.containsKey(nodeDeep)) {
            return indentRetList;
        }

        // Builds a new list of the rows to keep and puts it back under the same depth.
        List<List<Integer>> indentRetListTmp = indentRetMap.get(nodeDeep).stream()
                .filter(indentList -> isGreaterIndent(parentNodeMark, startLine, leftAlignedIndent, indentList))
                .collect(Collectors.toList());
        indentRetList = indentRetListTmp;
        indentRetMap.remove(nodeDeep);
        indentRetMap.put(nodeDeep, indentRetList);
        return indentRetListTmp;
    }

    private boolean isGreaterIndent(int parentNodeMark, int startLine, int leftAlignedIndent, List<Integer> indentList) {
        // True means keep: a row of another parent or line, or a row on this line that starts at
        // or left of the new item.
        return parentNodeMark != indentList.get(PARENT_NODE_MARK_INDEX) || startLine != indentList.get(LINE_NUM_INDEX)
                || (parentNodeMark == indentList.get(PARENT_NODE_MARK_INDEX)
                        && startLine == indentList.get(LINE_NUM_INDEX)
                        && indentList.get(LEFT_INDENT_VAL_INDEX) <= leftAlignedIndent);
    }

    private boolean existedSameLineAndSameMarkAndLesserIndentData(int nodeDeep, int parentNodeMark, int startLine,
            int leftAlignedIndent, List<List<Integer>> indentRetList, Map<Integer, List<List<Integer>>> indentRetMap) {
        boolean ret = false;
        // True when a stored row of the same parent and line starts at or left of
        // leftAlignedIndent.
        if (indentRetMap.containsKey(nodeDeep)) {
            ret = indentRetMap.get(nodeDeep).stream()
                    .anyMatch(indentList -> (parentNodeMark == indentList.get(PARENT_NODE_MARK_INDEX)
                            && startLine == indentList.get(LINE_NUM_INDEX)
                            && indentList.get(LEFT_INDENT_VAL_INDEX) <= leftAlignedIndent));
        }

        return ret;
    }

    private boolean initListValExisted(List<Integer> initListMapKey) {
        return initializerListMap.containsKey(initListMapKey);
    }

    private boolean isDepthFirstCalc(int nodeDeep) {
        return (existedNodeDepthSet.contains(nodeDeep));
    }

    private List<Integer> calcLineIndentation(IASTNode node, int lineIndex, boolean isNotInitListNode) {
        // -1 remains for a negative line index, and as the right value for nested lists.
        int leftIndent = -1;
        int rightIndent = -1;

        // lineIndex is 0-based. The line's start offset comes from perLineOffsetOfFileCode (0 for
        // the first line), and the node offset minus it is the start index, with a tab counted as
        // one character. For example, a line start of 120, a node offset of 128 and the text
        // 'VALUE_A' give left 8 and right 15.
        if (lineIndex >= 0) {
            int allPreLinesLength;
            if (lineIndex == 0) {
                allPreLinesLength = 0;
            } else {
                allPreLinesLength = perLineOffsetOfFileCode.get(lineIndex - 1);
            }

            leftIndent = node.getFileLocation().getNodeOffset() - allPreLinesLength;
        }

        if (isNotInitListNode) {
            int nodeSize = node.getRawSignature().length();
            rightIndent = leftIndent + nodeSize;
        }

        List<Integer> leftAndRightIndent = new ArrayList<>();
        leftAndRightIndent.add(leftIndent);
        leftAndRightIndent.add(rightIndent);
        return leftAndRightIndent;
    }

    /**
     * 获取当前节点的父节点的标识
     *
     */
    private int getParentNodeMark(IASTNode node) {
        // Returns the index of the node's parent in initParentNodeMark, compared with equals, or
        // -1 when the parent was never registered.
        for (int i = 0; i < initParentNodeMark.size(); i++) {
            IASTNode parentNode = initParentNodeMark.get(i);
            if (node.getParent().equals(parentNode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取当前节点在整棵树中的深度
     *
     */
    private int getTheNodeDepthInAST(IASTNode node) {
        int depth = 0;
        IASTNode root = rootNode;
        IASTNode current = node;
        // Compared by reference, so the node must lie under rootNode or the walk reaches a null
        // parent; for example, a direct child of rootNode gets 1.
        while (current != root) {
            current = current.getParent();
            depth++;
        }
        return depth;
    }
}
