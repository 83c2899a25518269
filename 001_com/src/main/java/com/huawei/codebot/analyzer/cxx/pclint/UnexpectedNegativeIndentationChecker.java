/*
 * Reports a statement indented less than the nearest enclosing statement, for statements accepted
 * by isValidStatementNode, that is, those governed by an if, for, while, do or switch. Before the
 * recursive walk, macro names found on their own definition lines are collected. A candidate whose
 * line mentions one of them is skipped together with its subtree. Indentation of enclosing
 * statements is cached per node, an else-if uses the column of its else keyword, and each line is
 * reported at most once. All collections are instance state cleared at the start of each file.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 遇到一个负缩进的代码行，与上一行应有的缩进量相比 <br>
 * 排除宏定义
 */
public class UnexpectedNegativeIndentationChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(UnexpectedNegativeIndentationChecker.class);

    /**
     * Source lines of the current file, indexed by line number minus one.
     */
    private List<String> codeList;

    /**
     * Lines already reported, so that several offending statements on one line yield a single
     * defect.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * Indentation cached per enclosing statement node; meaningful only within one file.
     */
    private Map<IASTNode, Integer> existedNodeDepthMap = new HashMap<>();

    /**
     * Macro names whose lines are exempt from the check.
     */
    private Set<String> macroSet = new HashSet<>();

    /**
     * Per-line offset table built by CxxCodeUtils for the current translation unit and passed to
     * its indentation helper.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode;

    /**
     * Detect.
     *
     * @param fileModel the file model
     * @return the list
     * @throws CodeBotRuntimeException the code robot runtime exception
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Clears what the previous file left before the fields are refilled below.
        init();
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        codeList = fileModel.getFileLines();
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        // The opening parenthesis in the pattern is optional, so it matches wherever the name
        // occurs on its definition line.
        for (IASTPreprocessorMacroDefinition iastName : macroDefinitions) {
            // Line numbers are 1-based while codeList is 0-based.
            String line = codeList.get(iastName.getFileLocation().getStartingLineNumber() - 1);
            String string = iastName.getName().toString();
            String regex = string + "\\s*\\(?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                macroSet.add(string);
            }
        }
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    private void init() {
        if (codeList != null) {
            codeList.clear();
        }
        if (errorLines != null) {
            errorLines.clear();
        }
        if (macroSet != null) {
            macroSet.clear();
        }
        if (perLineOffsetOfFileCode != null) {
            perLineOffsetOfFileCode.clear();
        }
        if (existedNodeDepthMap != null) {
            existedNodeDepthMap.clear();
        }
    }

    private void check(IASTNode node) {
        if (isValidStatementNode(node)) {
            int lineNum = node.getFileLocation().getStartingLineNumber();
            int currentIndentation = CxxCodeUtils.calcLineIndentation(node, perLineOffsetOfFileCode, codeList);
            // Macro names are matched as whole identifiers only. The
            // return skips the statement's children as well.
            for (String s : macroSet) {
                String codeLine = codeList.get(lineNum - 1);
                if (Pattern.compile("\\b" + Pattern.quote(s) + "\\b").matcher(codeLine).find()) {
                    return;
                }
            }
            // getValidParent only gates the check here; the value compared against comes from
            // getParentNodeIndentation. Example: if (a) on a line indented 4 with its unbraced
            // body x(); at 2 reports the body line, while 4 or more does not.
            IASTNode parentNode = getValidParent(node);
            if (parentNode != null) {
                int parentIndentation = getParentNodeIndentation(node);
                if (currentIndentation < parentIndentation) {
                    addViolationItem(lineNum);
                }
            }
        }
        IASTNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            check(children[i]);
        }
    }

    /**
     * Returns the governing if, for, while, do or switch: the direct parent when it qualifies, or
     * the grandparent when parentOfParentIsValidStateNode accepts the parent, otherwise null.
     */
    private IASTNode getValidParent(IASTNode node) {
        if (node == null || node instanceof IASTProblem) {
            return null;
        }
        IASTNode parent = node.getParent();
        if (parent == null) {
            return null;
        }
        if (parentNodeIsValidStateNode(parent)) {
            return parent;
        }
        if (parentOfParentIsValidStateNode(parent)) {
            return parent.getParent();
        }
        return null;
    }

    /**
     * A candidate is a statement other than a compound or null statement whose parent passes one
     * of the two parent tests; a node without a parent, such as the translation unit, never
     * qualifies.
     */
    private boolean isValidStatementNode(IASTNode node) {
        IASTNode parent = node.getParent();
        if (parent == null) {
            return false;
        }
        boolean baseCondition =
            node instanceof IASTStatement
                && !(node instanceof IASTCompoundStatement)
                && !(node instanceof IASTNullStatement);
        boolean parentNodeIsValidStateNode = parentNodeIsValidStateNode(parent);
        boolean parentOfParentIsValidStateNode = parentOfParentIsValidStateNode(parent);
        return baseCondition && (parentNodeIsValidStateNode || parentOfParentIsValidStateNode);
    }

    private boolean parentOfParentIsValidStateNode(IASTNode parent) {
        if (parent == null || parent instanceof IASTProblem) {
            return false;
        }
        IASTNode parentOfParent = parent.getParent();
        return parent instanceof IASTCompoundStatement && parentOfParentIsValidStateNode(parentOfParent);
    }

    /**
     * Null and problem nodes are rejected; switch counts here, unlike in the positive-indentation
     * check.
     */
    private boolean parentNodeIsValidStateNode(IASTNode parent) {
        if (parent == null || parent instanceof IASTProblem) {
            return false;
        }
        return parent instanceof IASTIfStatement
            || parent instanceof IASTForStatement
            || parent instanceof IASTWhileStatement
            || parent instanceof IASTDoStatement
            || parent instanceof IASTSwitchStatement;
    }

    /**
     * Walks up to the nearest enclosing statement that is not compound, problem or null, stopping
     * at a declaration such as a function definition. If none is found, the node's own indentation
     * is returned, so the comparison cannot report it.
     */
    private int getParentNodeIndentation(IASTNode node) {
        IASTNode parent = node.getParent();
        while (parent != null) {
            if (parent instanceof IASTDeclaration) {
                break;
            }
            if (parent instanceof IASTStatement
                && !(parent instanceof IASTCompoundStatement)
                && !(parent instanceof IASTProblemStatement)
                && !(parent instanceof IASTNullStatement)) {
                // An if that is the else clause of another if is treated as an else-if. Its line carries the else
                // keyword, whose column is used instead of the line indentation.
                if (parent instanceof IASTIfStatement
                    && parent.getParent() != null
                    && (parent.getParent() instanceof IASTIfStatement)
                    && ((IASTIfStatement) parent.getParent()).getElseClause() == parent) {
                    // Example: for the line "    else if (a)" this gives 4. The value is
                    // recomputed and stored each time rather than read from the cache.
                    int parentIndentation = calcElseIfIndentation((IASTIfStatement) parent);
                    existedNodeDepthMap.put(parent, parentIndentation);
                    return parentIndentation;
                }
                // The cache spares recomputing the same parent's indentation for each of its child
                // statements.
                if (existedNodeDepthMap.containsKey(parent)) {
                    return existedNodeDepthMap.get(parent);
                }
                int parentIndentation = CxxCodeUtils.calcLineIndentation(parent, perLineOffsetOfFileCode, codeList);
                existedNodeDepthMap.put(parent, parentIndentation);
                return parentIndentation;
            }
            parent = parent.getParent();
        }
        return CxxCodeUtils.calcLineIndentation(node, perLineOffsetOfFileCode, codeList);
    }

    private void addViolationItem(int lineNo) {
        // Only the first violation on a line produces a defect.
        if (!errorLines.contains(lineNo)) {
            errorLines.add(lineNo);
            saveDefectInstance(lineNo, getFixerInfo().description);
        }
    }

    /**
     * Returns the column of the first "else" on the if's starting line, or -1 when that line has
     * none, in which case -1 becomes the indentation the body is compared with.
     */
    private int calcElseIfIndentation(IASTIfStatement node) {
        int lineNum = node.getFileLocation().getStartingLineNumber();
        String codeLine = codeList.get(lineNum - 1);
        return codeLine.indexOf("else");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_UNEXPECTED_NEGATIVE_INDENTATION;
            info.description = "unexpected negative indentation.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
