/*
 * Maps source line numbers to syntax nodes of a CDT translation unit so that a requested line
 * range can be widened to whole code units. getFixRange drives this: it trims blank lines and
 * finds the node at each end with findNodeByLine. It then seeds the lists with covering
 * preprocessor statements and comments outside functions and enums (initNodeList with
 * isInFunction), appends ancestor chains with addNode, and returns the span below the first shared
 * node. getAllMacroExpandPoint separately finds the functions that expand a macro defined on a
 * given line.
 */
package com.huawei.codebot.analyzer.cxx.utils;

import com.huawei.codebot.codeparsing.cxx.CxxBlock;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.FunctionRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroExpansion;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.semantics.EvalUtil;

public class CxxFixUtils {

    /**
     * Keeps expansions whose macro definition spans macroDefinitionLineNo, skipping definitions
     * with no file location. It returns each function whose line range contains one of their
     * expansion lines; the set drops repeats when one function expands the macro several times.
     */
    public static Set<FunctionRange> getAllMacroExpandPoint(IASTTranslationUnit translationUnit,
            int macroDefinitionLineNo) {
        IASTPreprocessorMacroExpansion[] macroExpansions = translationUnit.getMacroExpansions();
        List<Integer> macroExpandList = Arrays.stream(macroExpansions)
                .filter(macro -> macro.getMacroDefinition().getFileLocation() != null)
                .filter(macro -> macro.getMacroDefinition().getFileLocation().getStartingLineNumber()
                         <= macroDefinitionLineNo
                        && macro.getMacroDefinition().getFileLocation().getEndingLineNumber()
                         >= macroDefinitionLineNo)
                .map(macro -> macro.getFileLocation().getStartingLineNumber()).toList();
        List<FunctionRange> functionInfo = CxxCodeAnalyzer.getFunctionInfo(translationUnit);
        Set<FunctionRange> res = new HashSet<>();
        for (FunctionRange functionRange : functionInfo) {
            for (Integer lineNo : macroExpandList) {
                if (functionRange.getStartLine() <= lineNo && functionRange.getEndLine() >= lineNo) {
                    res.add(functionRange);
                }
            }
        }
        return res;
    }

    /**
     * Returns the innermost node covering lineNo: a covering child replaces its parent, and when
     * several children cover the line the last one wins. Names are never returned.
     */
    public static IASTNode findNodeByLine(IASTNode node, int lineNo) {
        if (node instanceof IASTName) {
            return null;
        }
        IASTNode resNode = null;
        int startingLineNumber = node.getFileLocation().getStartingLineNumber();
        int endingLineNumber = node.getFileLocation().getEndingLineNumber();
        if (startingLineNumber <= lineNo && lineNo <= endingLineNumber) {
            resNode = node;
        }
        // Descent stops at plain declarations and function definitions, so a line inside a
        // function body resolves to the whole definition. Declarations with a C++ composite type
        // specifier are still searched member by member.
        if ((node instanceof IASTSimpleDeclaration
                && !(((IASTSimpleDeclaration) node).getDeclSpecifier() instanceof CPPASTCompositeTypeSpecifier))
                || node instanceof IASTFunctionDefinition) {
            return resNode;
        }
        for (IASTNode child : node.getChildren()) {
            IASTNode childNode = findNodeByLine(child, lineNo);
            if (childNode != null) {
                resNode = childNode;
            }
        }
        return resNode;
    }

    /**
     * True when the node lies wholly inside a FUNCTION or ENUM block; a node crossing a block
     * boundary counts as outside.
     */
    public static boolean isInFunction(IASTNode node, List<CxxBlock> blockInfo) {
        int startingLineNumber = node.getFileLocation().getStartingLineNumber();
        int endingLineNumber = node.getFileLocation().getEndingLineNumber();
        for (CxxBlock block : blockInfo) {
            if ((block.getType() == CxxBlock.BlockType.FUNCTION || block.getType() == CxxBlock.BlockType.ENUM)
                    && (startingLineNumber >= block.getStartLine() && endingLineNumber <= block.getEndLine())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds the lists with preprocessor statements and comments outside functions and enums that
     * cover startLineNo or endLineNo. A node covering both lines lands in both lists, so
     * getFixRange can match it as the shared node.
     */
    public static void initNodeList(IASTTranslationUnit node,
                                        List<IASTNode> startList, List<IASTNode> endList,
                                        int startLineNo, int endLineNo) {
        List<CxxBlock> blockInfo = CxxCodeAnalyzer.getBlockInfo(node);
        for (IASTPreprocessorStatement preprocessorStatement : node.getAllPreprocessorStatements()) {
            int startingLineNumber = preprocessorStatement.getFileLocation().getStartingLineNumber();
            int endingLineNumber = preprocessorStatement.getFileLocation().getEndingLineNumber();
            if (startingLineNumber <= startLineNo && startLineNo <= endingLineNumber) {
                if (!isInFunction(preprocessorStatement, blockInfo)) {
                    startList.add(preprocessorStatement);
                }
            }
            if (startingLineNumber <= endLineNo && endLineNo <= endingLineNumber) {
                if (!isInFunction(preprocessorStatement, blockInfo)) {
                    endList.add(preprocessorStatement);
                }
            }
        }
        for (IASTComment comment : node.getComments()) {
            int startingLineNumber = comment.getFileLocation().getStartingLineNumber();
            int endingLineNumber = comment.getFileLocation().getEndingLineNumber();
            if (startingLineNumber <= startLineNo && startLineNo <= endingLineNumber) {
                if (!isInFunction(comment, blockInfo)) {
                    startList.add(comment);
                }
            }
            if (startingLineNumber <= endLineNo && endLineNo <= endingLineNumber) {
                if (!isInFunction(comment, blockInfo)) {
                    endList.add(comment);
                }
            }
        }
    }

    /**
     * Appends each node's chain from itself up to the root, innermost first, after any seeded
     * entries; a null node adds nothing.
     */
    public static void addNode(List<IASTNode> startList, List<IASTNode> endList,
                               IASTNode startLineNode, IASTNode endLineNode) {
        IASTNode tmpNode;
        for (tmpNode = startLineNode; tmpNode != null; tmpNode = tmpNode.getParent()) {
            startList.add(tmpNode);
        }
        for (tmpNode = endLineNode; tmpNode != null; tmpNode = tmpNode.getParent()) {
            endList.add(tmpNode);
        }
    }

    /**
     * Line numbers are 1-based indexes into codes (codes[lineNo - 1]). The pair (-1, -1) means the
     * range is out of bounds or touches an unparsable node.
     */
    public static EvalUtil.Pair<Integer, Integer> getFixRange(IASTTranslationUnit node,
                                       String[] codes, int startLineNo, int endLineNo) {
        if (startLineNo >= 0 && startLineNo <= codes.length && endLineNo >= 0 && endLineNo <= codes.length) {
            // Blank lines are skipped inward: the start moves down and the end moves up, so a
            // range with empty lines at its edges shrinks to code.
            while (startLineNo > 0 && startLineNo <= codes.length && codes[startLineNo - 1].isEmpty()) {
                ++startLineNo;
            }
            while (endLineNo > 0 && endLineNo <= codes.length && codes[endLineNo - 1].isEmpty()) {
                --endLineNo;
            }
            // 在AST中寻找该节点
            IASTNode startLineNode = CxxFixUtils.findNodeByLine(node, startLineNo);
            IASTNode endLineNode = CxxFixUtils.findNodeByLine(node, endLineNo);
            if (startLineNode instanceof IASTProblem || endLineNode instanceof IASTProblem) {
                // AST出现无法解析的情况
                return new EvalUtil.Pair<>(-1, -1);
            }
            List<IASTNode> startList = new ArrayList<>();
            List<IASTNode> endList = new ArrayList<>();
            initNodeList(node, startList, endList, startLineNo, endLineNo);
            addNode(startList, endList, startLineNode, endLineNode);
            IASTNode startLast = startList.isEmpty()? startLineNode : startList.get(0);
            IASTNode endLast = endList.isEmpty()? endLineNode : endList.get(0);
            // Finds the first start entry also present in endList and returns the span from the
            // entries just before the match in each list, which are the shared node's children on
            // each side. Example: start in statement A and end in statement B of block C give [A,
            // C, ...] and [B, C, ...]; C matches, so the range runs from A's first line to B's
            // last. A match at the first entry returns that node's own range.
            for (IASTNode start : startList) {
                // endLast is reset for each start candidate so it refers to the entry preceding
                // the match within endList.
                endLast = endList.isEmpty()? endLineNode : endList.get(0);
                for (IASTNode end : endList) {
                    if (start == end) {
                        return new EvalUtil.Pair<>(startLast.getFileLocation().getStartingLineNumber(),
                                endLast.getFileLocation().getEndingLineNumber());
                    }
                    endLast = end;
                }
                startLast = start;
            }
            // No shared node was found, so the whole translation unit's range is returned.
            return new EvalUtil.Pair<>(node.getFileLocation().getStartingLineNumber(),
                    node.getFileLocation().getEndingLineNumber());
        } else {
            return new EvalUtil.Pair<>(-1, -1);
        }
    }
}
