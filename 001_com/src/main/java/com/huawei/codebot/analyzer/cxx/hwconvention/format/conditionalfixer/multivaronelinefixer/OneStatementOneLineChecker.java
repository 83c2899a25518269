/*
 * Detects C/C++ lines that hold more than one statement, more than one single-line brace block, or
 * (when the check_multiple_var_dec option is on) a declaration with several declarators, and
 * rewrites the offending line. detectDefectsForFileModel resets per-file state and walks the CDT
 * AST through check, which records defects with a Context naming the nodes involved.
 * generateFixCode later reads that Context and splits the line with line breaks and indentation
 * built from indentUnit. The fix depends on perLineOffsetOfFileCode and indentUnit having been set
 * by a detect call on the same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLambdaExpression;

public class OneStatementOneLineChecker extends CxxGenericDefectFixer {
    /**
     * Static, so the indentation style chosen by the latest detect call applies to every instance
     * of this checker.
     */
    private static String indentUnit = "    ";
    /**
     * Rebuilt on each detect call; fixMultiStmtsInOneLine reads entry (line - 2) as the file
     * offset where a 1-based line starts, to turn node offsets into columns.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();
    /**
     * Matches a line with at least two brace pairs in order, such as "if (a) { x(); } else { y();
     * }".
     */
    private static final Pattern BRACES_PATTERN = Pattern.compile("\\{.*\\}.*\\{.*\\}");
    private CxxFileModel cxxFileModel;
    /**
     * Read again in detectDefectsForFileModel, so a change of the option between files takes
     * effect.
     */
    private boolean checkMultipleVarDec = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_ONE_STATEMENT_ONE_LINE.name(),
            "check_multiple_var_dec", false);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        this.cxxFileModel = fileModel;
        checkMultipleVarDec = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_ONE_STATEMENT_ONE_LINE.name(),
            "check_multiple_var_dec", false);
        // 计算每行的偏移值
        perLineOffsetOfFileCode.clear();
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());

        // 根据编码规范的配置区分缩进风格（空格/制表符）
        String codingStyle = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_ONE_STATEMENT_ONE_LINE.name(), "codingStyle", "");
        if (codingStyle.equals("linux")) {
            this.indentUnit = "\t";
        } else {
            this.indentUnit = "    ";
        }

        // One map for the whole traversal; it keeps only the first single-line compound statement
        // found on each line.
        Map<Integer, IASTNode> lineToNodeMap = new HashMap<>();
        check(fileModel.getAstTranlationUnit(), lineToNodeMap);
        return this.getCurrentFileDefectInstances();
    }

    //检测一行中有多条语句或多个复合语句的情况
    void check(IASTNode node, Map<Integer, IASTNode> lineToNodeMap) {
        if (node instanceof IASTCompoundStatement) {
            IASTNode parent = node.getParent();
            // 检查循环、条件、函数、lambda等语句体内的语句
            if (isNodeToCheck(parent)) {
                checkCompoundStatement(node);
                if (checkMultipleVarDec) {
                    checkSimpleDeclaration(node);
                }
            }
            int compoundStart = node.getFileLocation().getStartingLineNumber();
            int compoundEnd = node.getFileLocation().getEndingLineNumber();
            // Only blocks opening and closing on the same line take part in the
            // several-blocks-per-line check.
            if (compoundStart == compoundEnd) {
                if (lineToNodeMap.containsKey(compoundStart)) {
                    //这一行有多个compound statement
                    if (confirmMultiCompoundStmtInOneLineByRegex(getCurrentFileModel().getFileLines().get(compoundStart - 1))) {
                        IASTCompoundStatement prevNode = (IASTCompoundStatement) lineToNodeMap.get(compoundStart);
                        Context context = new Context();
                        int column = cxxFileModel.getNonSpaceStartColumn(compoundStart);
                        // A later block on the line is flagged when it shares a parent with the
                        // first block (the then and else bodies of one if), or when the first
                        // block's if is the parent of this block's if (the else-if chain case);
                        // other pairings are not reported.
                        if (prevNode.getParent() == node.getParent()) {
                            //prevNode.getParent() == node.getParent() 是 if() {}    else if() {} else {}同级的情况
                            String defectMsg = "One line should not have more than one compound statement.";
                            saveDefectInstance(compoundStart, column, defectMsg);
                        } else if (prevNode.getParent() instanceof IASTIfStatement &&
                                node.getParent() instanceof IASTIfStatement &&
                                prevNode.getParent() == node.getParent().getParent()) {
                            // 处理 if (xx) { } else if (xx) { } 位于同一行的情况
                            String defectMsg = "One line should not have more than one compound statement.";
                            saveDefectInstance(compoundStart, column, defectMsg);
                        }
                    }
                } else {
                    lineToNodeMap.put(compoundStart, node);
                }
            }

        }
        // Recursion continues below checked blocks, so nested blocks are visited and checked as
        // well.
        IASTNode[] childs = node.getChildren();
        if (childs != null && childs.length > 0) {
            for (IASTNode child : childs) {
                check(child, lineToNodeMap);
            }
        }
    }

    /**
     * Looks only at direct children of the block, unwrapping declaration statements; a declaration
     * such as "int a, b;" has two declarators and is reported at its first line.
     */
    private void checkSimpleDeclaration(IASTNode node) {
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            if (child instanceof IASTDeclarationStatement) {
                child = ((IASTDeclarationStatement) child).getDeclaration();
            }
            if (child instanceof IASTSimpleDeclaration) {
                IASTDeclarator[] declarators = ((IASTSimpleDeclaration) child).getDeclarators();
                if (declarators.length > 1) {
                    Context context = new Context();
                    int line = child.getFileLocation().getStartingLineNumber();
                    int column = cxxFileModel.getNonSpaceStartColumn(line);
                    context.add("simpleDecNode", child);
                    String defectMsg = "One line should have only one statement";
                    saveDefectInstance(line, column, defectMsg, context);
                }
            }
        }
    }

    /**
     * find() needs only some substring to match, so any text may surround the two brace pairs.
     */
    private boolean confirmMultiCompoundStmtInOneLineByRegex(String line) {
        Matcher matcher = BRACES_PATTERN.matcher(line);
        if (matcher.find()){
            return true;
        }
        return false;
    }

    /**
     * A line is reported once for each statement after the first that starts on it, so three
     * statements on one line give two defects with the same node list.
     */
    private void checkCompoundStatement(IASTNode node) {
        List<Integer> statementLines = new ArrayList<>();
        IASTNode[] childs = node.getChildren();
        List<String> fileLines = this.getCurrentFileModel().getFileLines();
        if (childs != null && childs.length > 0) {
            // Groups all children by starting line first, so each defect's Context holds every
            // node on that line, not only the repeat.
            Map<Integer, List<IASTNode>> lineNodesMap = new HashMap<>();
            for (IASTNode child : childs) {
                int startLine = child.getFileLocation().getStartingLineNumber();
                if(lineNodesMap.containsKey(startLine)) {
                    lineNodesMap.get(startLine).add(child);
                } else {
                    List<IASTNode> list = new ArrayList<>();
                    list.add(child);
                    lineNodesMap.put(startLine, list);
                }
            }
            for (IASTNode child : childs) {
                int startLine = child.getFileLocation().getStartingLineNumber();
                if (statementLines.contains(startLine)) {
                    //这一行有多个statement
                    String line = fileLines.get(startLine-1);
                    // The AST grouping is confirmed against the source text, because statements
                    // can start on the same line without two semicolons (for example an if
                    // followed by its body).
                    if (confirmMultiStmtInOneLineByRegex(line)) {
                        Context context = new Context();
                        context.add("lineNodesList", (Object) lineNodesMap.get(startLine));
                        String defectMsg = "One line should have only one statement";
                        int column = cxxFileModel.getNonSpaceStartColumn(startLine);
                        saveDefectInstance(startLine, column, defectMsg, context);
                    }
                } else {
                    statementLines.add(startLine);
                }
            }
        }
    }

    /**
     * String literals and comments are removed first so that semicolons inside them are not
     * counted.
     */
    private boolean confirmMultiStmtInOneLineByRegex(String line) {
        String cleanLine = CodeUtils.removeStrLiteral(line);
        cleanLine = CodeUtils.changeComment(cleanLine, "");
        // for循环 for (i=0; i< 10; i++) 以此作为豁免项
        if (cleanLine.trim().matches("for\\b.*")) {
            return false;
        }
        // Semicolons are counted by length difference: "a = 1; b = 2;" is 13 characters and 11
        // without semicolons, giving 2, so it is reported.
        int countSemicolon = cleanLine.length() - cleanLine.replaceAll(";","").length();
        if (countSemicolon >= 2) {
            return true;
        }
        return false;
    }

    /**
     * The argument is the parent of the compound statement being examined.
     */
    private boolean isNodeToCheck(IASTNode node) {
        if (isLoopExpr(node)) {
            return true;
        }
        if (node instanceof IASTCompoundStatement &&
                node.getParent() instanceof IASTSwitchStatement) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for conditionals, function definitions and lambdas too, not only loops.
     */
    private boolean isLoopExpr(IASTNode node) {
        return node instanceof IASTForStatement ||
                node instanceof IASTWhileStatement ||
                node instanceof IASTDoStatement ||
                node instanceof IASTIfStatement ||
                node instanceof IASTFunctionDefinition ||
                node instanceof ICPPASTLambdaExpression;
    }

    /**
     * Declaration defects are rebuilt one declarator per line and return early; other defects get
     * statement splitting if needed, then brace splitting.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        Context context = defectWarning.getContext();
        String fixedContent = this.getCurrentFileModel().getFileLines().get(defectWarning.getMainBuggyLineNumber() - 1);
        //将一个定义中的多个变量拆分为每行一个定义
        if (context != null && context.containsKey("simpleDecNode")) {
            // For "    int a, *b;" the type "int" is repeated for each declarator, giving "    int
            // a;\n    int *b;\n" before the trailing break is cut off.
            String indentStr = CxxCodeUtils.getIndentStr(fixedContent);
            IASTSimpleDeclaration simpleDecNode = (IASTSimpleDeclaration)context.get("simpleDecNode").get(0);
            String type = simpleDecNode.getDeclSpecifier().getRawSignature();
            fixedContent = "";
            for (IASTDeclarator declarator : simpleDecNode.getDeclarators()) {
                fixedContent += indentStr + type + " " + declarator.getRawSignature() + ";\n";
            }
            CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(),
                fixedContent.substring(0, fixedContent.length() -1));
            return;
        }

        // Statement splitting runs only for defects from checkCompoundStatement;
        // fixMultiCompoundStmtsInOneLine then runs on every non-declaration fix, including the
        // output of this step.
        if (context != null && context.containsKey("lineNodesList")) {
            fixedContent = fixMultiStmtsInOneLine(defectWarning);
        }

        //拆分同一行中的多个复合语句
        fixedContent = fixMultiCompoundStmtsInOneLine(fixedContent);

        defectWarning.setFixDesc("Splitting multiple statements into multiple lines");
        CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedContent);
    }

    /**
     * Inserts a break and indentation before every node starting on the defect line, including the
     * first one.
     */
    private String fixMultiStmtsInOneLine(DefectInstance defectWarning) {
        Context context = defectWarning.getContext();
        List<IASTNode> nodesInSameLine = (List<IASTNode>) context.get("lineNodesList").get(0);
        // 缺陷所在的行号
        int defectLine = defectWarning.getMainBuggyLineNumber();
        // Stays 0 for the first line, where node offsets already equal columns.
        int preOffsetOfDefecLine = 0;
        if (defectLine > 1) {
            preOffsetOfDefecLine = perLineOffsetOfFileCode.get(defectLine - 2);
        }
        String lineContent = this.getCurrentFileModel().getFileLines().get(defectLine - 1);
        String indentOfStartLine = StringUtil.getIndent(lineContent);
        String indent = indentOfStartLine;
        Map<Integer, String> insertMap = new HashMap<>();
        for (IASTNode node : nodesInSameLine) {
            int startIndexOfNode = node.getFileLocation().getNodeOffset() - preOffsetOfDefecLine;
            // The indent grows whenever the text before a node ends with an opening brace, and the
            // growth carries over to every later node on the line.
            if (lineContent.substring(0, startIndexOfNode).trim().endsWith("{")) {
                indent += indentUnit;
            }
            insertMap.put(startIndexOfNode, getLineBreak() + indent);
        }
        String fixedContent = insertLineBreaks(lineContent, insertMap);
        // Removes the blank start made by the break before the first node: "    a = 1; b = 2;"
        // becomes "    \n    a = 1;\n    b = 2;" and then "    a = 1;\n    b = 2;", writing the
        // break as \n.
        fixedContent = fixedContent.replaceAll("^\\s*", indentOfStartLine);
        return fixedContent;
    }

    /**
     * Tracks brace depth left to right, breaking after each opening brace and before each closing
     * brace, indented by depth.
     */
    private String fixMultiCompoundStmtsInOneLine(String lineContent) {
        // 处理注释等会干扰识别的内容
        String cleanLine = CodeUtils.replaceCommentWithSameLengthSpace(lineContent);
        // Comments and literals are blanked at equal length so brace indexes in cleanLine stay
        // valid positions in lineContent.
        cleanLine = CodeUtils.replaceStrLiteralKeepSameLength(cleanLine, " ");

        String indentOfStartLine = StringUtil.getIndent(lineContent);
        String indent = indentOfStartLine;
        Map<Integer, String> insertMap = new HashMap<>();
        int indexOfLeft = cleanLine.indexOf("{");
        int indexOfRight = cleanLine.indexOf("}");
        int index = getMinIndex(indexOfLeft, indexOfRight);
        if (index < 0) {
            return lineContent;
        }
        int countLeftbrace = 0;

        // For "if (a) { x(); } else { y(); }" inserts go at 8, 14, 22 and 28, giving "if (a) {\n
        // x();\n} else {\n    y();\n}".
        while (index >= 0) {
            String insertStr = "";
            boolean isLeftBrace = true;
            if (cleanLine.charAt(index) == '{') {
                countLeftbrace++;
            } else {
                // Depth never drops below zero, so an unmatched closing brace is indented at the
                // base level.
                countLeftbrace = countLeftbrace > 0 ? countLeftbrace -1 : 0;
                isLeftBrace = false;
            }
            if (countLeftbrace > 0) {
                // Repeats indentUnit countLeftbrace times after the line's own indent.
                insertStr = getLineBreak() + indent + new String(new char[countLeftbrace]).replace("\0", indentUnit);
            } else {
                insertStr = getLineBreak() + indent;
            }
            if (isLeftBrace) {
                if (!cleanLine.substring(index + 1).trim().startsWith(getLineBreak())) {
                    insertMap.put(index + 1, insertStr);
                }
            } else {
                if (!cleanLine.substring(0, index).trim().endsWith(getLineBreak())) {
                    insertMap.put(index, insertStr);
                }
                // A break is also added after a closing brace only when the following code starts
                // with "default", moving a switch default label to its own line.
                String codeAfter = cleanLine.substring(index + 1).trim();
                if (!codeAfter.startsWith(getLineBreak()) && shouldBeakAfterRightBrace(codeAfter)) {
                    insertMap.put(index + 1, insertStr);
                }
            }
            indexOfLeft = cleanLine.indexOf("{", index + 1);
            indexOfRight = cleanLine.indexOf("}", index + 1);
            index = getMinIndex(indexOfLeft, indexOfRight);
        }

        return insertLineBreaks(lineContent, insertMap);
    }

    /**
     * Positions are applied in ascending order; the first piece keeps its whitespace, later pieces
     * are trimmed, and the tail loses leading whitespace, so an empty map returns the line with
     * its indent removed.
     */
    private String insertLineBreaks(String lineContent, Map<Integer, String> insertMap) {
        // 根据insertMap在对应位置插入换行和缩进
        String fixedContent = "";
        int prePos = 0;
        int lastPos = 0;
        // Positions index the original line, so each piece is cut between consecutive insert
        // positions.
        for (Integer insertPos : new TreeSet<>(insertMap.keySet())) {
            String preCode = lineContent.substring(prePos, insertPos);
            if (fixedContent.equals("")) {
                fixedContent = preCode + insertMap.get(insertPos);
            } else {
                fixedContent += preCode.trim() + insertMap.get(insertPos);
            }
            prePos = insertPos;
            lastPos = insertPos;
        }
        fixedContent += lineContent.substring(lastPos).replaceAll("^\\s*", "");
        return fixedContent;
    }

    /**
     * Only code starting with "default" counts; any other text after a closing brace stays on the
     * same line.
     */
    private boolean shouldBeakAfterRightBrace(String code) {
        if (code.startsWith("default")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the earlier of two indexOf results, ignoring a -1, or -1 when neither brace was
     * found.
     */
    private Integer getMinIndex(int indexOfLeft, int indexOfRight) {
        if (indexOfLeft < 0 && indexOfRight < 0) {
            return -1;
        } else if (indexOfLeft >= 0 && indexOfRight >= 0) {
            return Math.min(indexOfLeft, indexOfRight);
        } else {
            return indexOfLeft >= 0 ? indexOfLeft : indexOfRight;
        }
    }

    /**
     * Created once and cached in the inherited fixerInfo field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ONE_STATEMENT_ONE_LINE;
            info.description = "One line should have only one statement";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
