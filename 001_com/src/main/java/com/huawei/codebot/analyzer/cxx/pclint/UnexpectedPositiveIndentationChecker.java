/*
 * Reports a statement indented deeper than an if, for, while or do statement directly before it
 * among its parent's children, a line laid out as if it belonged to that statement's unbraced
 * body. The tree is walked recursively, with each child receiving its preceding sibling, or null
 * for the first. Macro names found on their definition lines are collected first, and a statement
 * whose line mentions one is skipped along with its subtree. Each line is reported at most once,
 * and all state is cleared per file.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 遇到一个正缩进的代码行，与上一行应有的缩进量相比 <br>
 */
public class UnexpectedPositiveIndentationChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(UnexpectedPositiveIndentationChecker.class);

    /**
     * Source lines of the current file, indexed by line number minus one.
     */
    private List<String> codeList;

    /**
     * Lines already reported, used to report each line once.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * Macro names whose lines are exempt from the check.
     */
    private Set<String> macroSet = new HashSet<>();

    /**
     * Per-line offset table from CxxCodeUtils used when computing indentation.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode;


    /**
     * Detect list.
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
        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            String line = codeList.get(macroDefinition.getFileLocation().getStartingLineNumber() - 1);
            String macroName = macroDefinition.getName().toString();
            String regex = macroName + "\\s*\\(?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                macroSet.add(macroName);
            }
        }
        // The root has no preceding sibling.
        check(fileModel.getAstTranlationUnit(),null);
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
    }

    /**
     * The sibling may be any node kind; only an if, for, while or do sibling leads to a
     * comparison, and switch is not among them.
     */
    private void check(IASTNode node, IASTNode brotherNode) {
        if (node instanceof IASTStatement
            && !(node instanceof IASTCompoundStatement)
            && !(node instanceof IASTNullStatement)) {
            int currentIndentation = CxxCodeUtils.calcLineIndentation(node, perLineOffsetOfFileCode, codeList);
            int lineNum = node.getFileLocation().getStartingLineNumber();
            // Macro names are matched as whole identifiers only. The return also skips the
            // statement's children.
            for (String macroName : macroSet) {
                String codeLine = codeList.get(lineNum - 1);
                if (Pattern.compile("\\b" + Pattern.quote(macroName) + "\\b").matcher(codeLine).find()) {
                    return;
                }
            }
            // Example: if (a) x(); indented 4 followed in the same block by y(); indented 8
            // reports y's line, while y(); at 4 does not.
            if (brotherNode == null) {
                // 第一个兄弟节点无需检查
            }
            else if (brotherNode instanceof IASTIfStatement
                || brotherNode instanceof IASTForStatement
                || brotherNode instanceof IASTWhileStatement
                || brotherNode instanceof IASTDoStatement) {
                int brotherIndentation = CxxCodeUtils.calcLineIndentation(brotherNode, perLineOffsetOfFileCode, codeList);
                if (currentIndentation > brotherIndentation) {
                    addViolationItem(lineNum);
                }
            }
        }
        IASTNode[] children = node.getChildren();
        // Each child receives only its immediate predecessor, so only adjacent siblings are
        // compared.
        for (int i = 0; i < children.length; i++) {
            if (i == 0) {
                check(children[i], null);
            }
            else {
                check(children[i], children[i - 1]);
            }
        }
    }

    private void addViolationItem(int lineNo) {
        // Only the first violation on a line produces a defect.
        if (!errorLines.contains(lineNo)) {
            errorLines.add(lineNo);
            saveDefectInstance(lineNo, getFixerInfo().description);
        }
    }
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_UNEXPECTED_POSITIVE_INDENTATION;
            info.description = "unexpected positive indentation.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
