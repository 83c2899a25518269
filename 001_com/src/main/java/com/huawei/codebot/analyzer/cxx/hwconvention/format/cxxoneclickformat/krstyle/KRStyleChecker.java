/*
 * Finds C/C++ braces that the K&R check treats as misplaced and reports one defect per line.
 * detectDefectsForFileModel starts a recursive walk at the translation unit. analyzeCompounds,
 * checkConditionStmt and checkChildren call each other to descend through the tree, filling a map
 * from 1-based line number to the node that owns the brace. Only after the walk is each map entry
 * turned into a DefectInstance that carries that node and the file model. generateFixCode later
 * hands each defect to KRStyleFormatter.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.krstyle;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLambdaExpression;

/**
 * C规则2.2/C++规则3.3.1: 使用 K&R 缩进风格 Detector
 *
 */
public class KRStyleChecker extends CxxGenericDefectFixer {

    /**
     * Group 1 is text that comes just before a line break followed, after optional whitespace, by
     * an opening brace; it cannot span lines because '.' stops at line ends.
     */
    private static final Pattern LEFT_BRACE_PATTERN = Pattern.compile("(.*)(:?\\r)?\\n\\s*\\{");
    /**
     * Used to count line breaks, turning a brace's offset inside the parent's text into a line
     * count.
     */
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\n");

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the fixer info once and caches it in the inherited field, so every later call
        // returns the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.KR_STYLE;
            info.description = "通用编程规范C规则2.2/C++规则3.3.1：使用 K&R 缩进风格";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // A fresh formatter per defect is enough because all it needs travels in the defect's
        // context.
        KRStyleFormatter krFormatter = new KRStyleFormatter();
        krFormatter.defectInstanceFormatter(defectWarning);

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstanceList = new ArrayList<>();
        IASTNode node = fileModel.getAstTranlationUnit();
        // The array is 0-based while AST line numbers are 1-based, so every lookup below subtracts
        // one.
        String[] codeList = this.getCurrentFileLines().toArray(new String[this.getCurrentFileLines().size()]);
        Map<Integer, IASTNode> nonFuncDefectLinesMap = new HashMap<>();

        analyzeCompounds(codeList, node, nonFuncDefectLinesMap);
        /**
         * 直接保存 nonFuncDefectLinesMap 缺陷
         */
        for (Map.Entry<Integer, IASTNode> entry : nonFuncDefectLinesMap.entrySet()) {
            // HashMap iteration order is unspecified, so defects are not produced in line order.
            Integer defectLine = entry.getKey();
            IASTNode parentNode = entry.getValue();
            saveDefectInstance(defectLine, parentNode, fileModel, defectInstanceList);
        }
        return defectInstanceList;
    }

    /**
     * 查找CompoundStatement节点并判定缺陷
     *
     * @param node                 当前节点
     * @param nonFuncDefectLinesMap 非函数体缺陷map
     */
    private void analyzeCompounds(String[] codeList, IASTNode node, Map<Integer, IASTNode> nonFuncDefectLinesMap) {
        // 判定是否为compoundStatement
        if (node instanceof IASTCompoundStatement) {
            IASTNode parent = node.getParent();

            // compound在同一行忽略检测
            if (node.getFileLocation().getStartingLineNumber() == node.getFileLocation().getEndingLineNumber()
                    || node.getRawSignature().equals(parent.getRawSignature())) {
                // A block that fits on one line, or whose source text equals its parent's, is
                // skipped together with everything nested inside it.
                return;
            } else if (parent instanceof IASTFunctionDefinition) { // 函数体
                // 函数体忽略检测,检测compound子节点
                checkChildren(codeList, node, nonFuncDefectLinesMap);
            } else { // 条件语句
                // Blocks under if, loops, switch, lambdas, nested blocks and other statements land
                // here; the block's own brace is checked and then its children.
                checkConditionStmt(codeList, node, nonFuncDefectLinesMap);
            }
        } else if ((node instanceof IASTCompositeTypeSpecifier) || (node instanceof IASTEnumerationSpecifier)
                || (node instanceof IASTInitializerList)) {
            // 针对类，结构体，枚举和初始化列表
            IASTNode parent = node.getParent();
            // The brace is searched in the parent's text, for example a whole declaration such as
            // "struct S // c\n{ ... };".
            String signature = parent.getRawSignature();
            if ((node instanceof IASTCompositeTypeSpecifier) || (node instanceof IASTEnumerationSpecifier)) {
                String specName = node instanceof IASTCompositeTypeSpecifier
                        ? ((IASTCompositeTypeSpecifier) node).getName().toString()
                        : ((IASTEnumerationSpecifier) node).getName().toString();
                // If the type's name does not appear in the parent's text, the node and its whole
                // subtree are skipped.
                if (!signature.contains(specName)) {
                    return;
                }
            } else if (node.getRawSignature().equals(signature)) {
                // An initializer list whose text equals its parent's has nothing before its brace,
                // so it and its children are skipped.
                return;
            }
            if (signature.contains("{")) {
                // Keeps the text up to and including the first brace.
                String content = signature.substring(0, signature.indexOf("{") + 1);
                Matcher krmt = LEFT_BRACE_PATTERN.matcher(content);
                if (krmt.find()) {
                    String contentBefore = krmt.group(1).trim();
                    // 过滤非法注释情况
                    if (contentBefore.endsWith("*/") || contentBefore.matches(".*//.*")) {
                        Integer enterNum = 0;
                        Matcher enterMt = LINE_BREAK_PATTERN.matcher(content);
                        while (enterMt.find()) {
                            enterNum++;
                        }
                        Integer bracketLine = parent.getFileLocation().getStartingLineNumber() + enterNum;
                        addToDefectMap(bracketLine, parent, nonFuncDefectLinesMap);
                    }
                }
            }
            // 检测compound内子节点
            Stream.of(node.getChildren()).forEach(child -> analyzeCompounds(codeList, child, nonFuncDefectLinesMap));

        } else {
            // Other node kinds report nothing themselves; the search continues in their children.
            checkChildren(codeList, node, nonFuncDefectLinesMap);
        }
    }

    /**
     * 判定条件语句的缺陷
     *
     * @param node IASTNode
     * @param nonFuncDefectLinesMap 缺陷map
     */
    private void checkConditionStmt(String[] codeList, IASTNode node, Map<Integer, IASTNode> nonFuncDefectLinesMap) {
        IASTNode parent = node.getParent();
        // Both are 1-based start lines; codeList[compoundLine - 1] is the text of the brace's own
        // line.
        int compoundLine = node.getFileLocation().getStartingLineNumber();
        int parentLine = parent.getFileLocation().getStartingLineNumber();

        if (parent instanceof IASTDoStatement) {
            if (compoundLine != parentLine) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else if (parent instanceof IASTIfStatement) {
            String compoundLineCode = codeList[compoundLine - 1];
            // For if, for, while, switch and lambda bodies the brace counts only when
            // invalidKRStyle's comment test holds.
            if (invalidKRStyle(codeList, compoundLine, compoundLineCode)) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else if (parent instanceof IASTForStatement) {
            String code = codeList[compoundLine - 1];
            if (invalidKRStyle(codeList, compoundLine, code)) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else if (parent instanceof IASTWhileStatement) {
            String code = codeList[compoundLine - 1];
            if (invalidKRStyle(codeList, compoundLine, code)) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else if (parent instanceof IASTSwitchStatement) {
            // switch 语句体
            String code = codeList[compoundLine - 1];
            if (invalidKRStyle(codeList, compoundLine, code)) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else if (parent instanceof IASTCompoundStatement) {
            // 嵌套的compound不检测自身位置
        } else if (parent instanceof ICPPASTLambdaExpression) {
            String code = codeList[compoundLine - 1];
            if (invalidKRStyle(codeList, compoundLine, code)) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        } else {
            // Normal Compound Case
            if (compoundLine != parentLine) {
                addToDefectMap(compoundLine, parent, nonFuncDefectLinesMap);
            }
        }
        // Children are searched after every branch, including nested blocks whose own brace is not
        // checked.
        checkChildren(codeList, node, nonFuncDefectLinesMap);
    }

    /**
     * 检测节点子节点
     *
     * @param node IASTNode
     * @param nonFuncDefectLinesMap 缺陷map
     */
    private void checkChildren(String[] codeList, IASTNode node, Map<Integer, IASTNode> nonFuncDefectLinesMap) {
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            analyzeCompounds(codeList, child, nonFuncDefectLinesMap);
        }
    }

    /**
     * 保存缺陷节点
     *
     * @param defectLine             defectLine
     * @param parentNode             parentNode
     * @param fileModel              fileModel
     * @param defectInstanceList     defectInstanceList
     */
    private void saveDefectInstance(int defectLine, IASTNode parentNode, CxxFileModel fileModel,
                                    List<DefectInstance> defectInstanceList) {
        // Buggy and fixed paths are the same file; the context keys "parentNode" and "fileModel"
        // are what KRStyleFormatter reads back.
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setMessage(getFixerInfo().description);
        defectInstance.setDefectType(getFixerInfo().type.toString());
        defectInstance.setMainBuggyFilePath(getCurrentFilePath());
        defectInstance.setMainFixedFilePath(getCurrentFilePath());
        defectInstance.setMainBuggyLineNumber(defectLine);
        defectInstance.getContext().add("parentNode", parentNode);
        defectInstance.getContext().add("fileModel", fileModel);
        defectInstanceList.add(defectInstance);
    }

    private void addToDefectMap(int compoundLine, IASTNode parent, Map<Integer,IASTNode> defectLineMap){
        // A later brace on the same line replaces the earlier entry.
        defectLineMap.put(compoundLine, parent);
    }

    private boolean invalidKRStyle(String[] codeList, int compoundLine, String code){
        if (!Pattern.matches("^\\s*\\{.*", code)) {
            return false;
        }
        int lineNum = compoundLine - 1;
        // lineNum is the 1-based number of the line above; the loop steps upward over
        // whitespace-only lines, so a non-blank line must exist somewhere above the brace.
        while (codeList[lineNum-1].matches("\\s*")) {
            lineNum--;
        }
        String line = codeList[lineNum-1].trim();
        // 过滤非法注释情况
        // 这里直接按照缺陷处理
        if(line.endsWith("*/") || line.matches(".*//.*")){
            return true;
        }
        return false;
    }
}
