/*
 * Detects lines that hold more than one variable definition or assignment. A recursive walk of the
 * CDT AST records the start line of each qualifying declarator or assignment expression. A line
 * recorded at least twice becomes a candidate, and a text check on that line must confirm it
 * before a defect is saved. The walk also keeps the first node seen for each line in
 * lineToNodeMap, which is cleared at the start of each file. Only constructs written wholly on
 * their start line and free of macro expansion are recorded.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTRangeBasedForStatement;

/**
 *
 * 多变量的定义/赋值均不允许写在一行
 */

public class MultiVarAndAssignmentOnelineConditionalFixer extends CxxGenericDefectFixer {




    /**
     * Maps a start line to the enclosing node of the first declaration or assignment recorded
     * there; later nodes on the same line never replace it.
     */
    private Map<Integer, IASTNode> lineToNodeMap = new HashMap<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        initArguments();

        check(fileModel);

        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        List<Integer> beginLineList = new ArrayList<Integer>();
        List<Integer> endLineList = new ArrayList<Integer>();

        //为了判断是否存在宏展开，检查原始信息
        String[] lineContents = CodeUtils.getLinesArray(translationUnit.getRawSignature());
        //抽取每条多个变量的定义/赋值信息
        checkNode(translationUnit, beginLineList, endLineList, lineContents);
        //抽取多个变量的定义/赋值信息出现的行信息
        Set<Integer> temp = new HashSet<Integer>();
        // A line is a candidate only if it is recorded two or more times. "a = 1; b = 2;" records
        // its line twice through its two assignments, while a lone "x = 5;" records it once and is
        // ignored.
        Set<Integer> diffLines = new HashSet<Integer>();
        for (Integer ele : beginLineList) {
            if (!temp.contains(ele)) {
                temp.add(ele);
            } else {
                diffLines.add(ele);
            }
        }

        //根据行信息，采取缺陷处理
        for (Integer ele : diffLines) {
            // Line numbers are 1-based, so one is subtracted to index the list.
            String line = fileModel.getFileLines().get(ele - 1);
            if (reconfirmByRegex(line)) {
                String defectMsg = "Multiple variable definitions and assignment statements cannot be written on one line.";
                saveDefectInstance(ele, defectMsg);
            }
        }

    }
    
    
    /**
     * 二次确认，防止AST信息异常
     * */
    private boolean reconfirmByRegex(String line) {
        //去除";"，以及逗号存在于字符串中的情况
        String cleanLine = CodeUtils.removeStrLiteral(line);
        // 清除注释，防止只有注释存在的情况
        cleanLine = CodeUtils.changeComment(cleanLine, "");

        // Counts semicolons as the number of characters lost when they are deleted.
        int countSemicolon = cleanLine.length() - cleanLine.replaceAll(";", "").length();
        // Two statements on one line, as in "a = 1; b = 2;", give two semicolons and confirm the
        // defect.
        if (countSemicolon >= 2) {
            return true;
        }

        // A single statement is still confirmed when it has both = and a comma, as in "int a = 1,
        // b = 2;".
        if (cleanLine.contains("=") && cleanLine.contains(",")) {
            return true;
        }

        return false;
    }


    /**
     * 抽取每条多个变量的定义/赋值信息
     * @param parent
     * @param beginLineList
     * @param endLineList
     * @param lineContents:原始信息
     */
    private void checkNode(IASTNode parent, List<Integer> beginLineList, List<Integer> endLineList, String[] lineContents) {
        // Declarations and assignments are handled here and their children are not walked. The
        // exception is a class definition, which is entered through its type specifier so its
        // member declarations are checked; the declarators after the class body are then not
        // checked.
        if (parent instanceof IASTSimpleDeclaration) {
            IASTNode[] childs = parent.getChildren();
            if (isClassDefinition(childs, parent)) {
                checkNode(childs[0], beginLineList, endLineList, lineContents);
                // 不再对 childs[0] 重复判断一遍
                return;
            }
            checkSimpleDeclaration(parent, beginLineList, endLineList, lineContents);
        } else if (parent instanceof IASTBinaryExpression) {
            // Assignments used as arguments of a function call are not recorded.
            if (parent.getParent() instanceof IASTFunctionCallExpression) return;
            int operator = ((IASTBinaryExpression) parent).getOperator();
            if (isAssign(operator)) {
                int beginLine = parent.getFileLocation().getStartingLineNumber();
                int endLine = parent.getFileLocation().getEndingLineNumber();
                // The assignment is recorded only if its whole text appears on its start line in
                // the raw source and no macro expansion is involved, so an assignment spanning
                // several lines is skipped. The node saved for the line is the expression's
                // parent.
                if (lineContents[beginLine - 1].contains(parent.getRawSignature()) && (!CxxCodeUtils.existMacroExpansion(parent))) {
                    beginLineList.add(beginLine);
                    endLineList.add(endLine);
                    saveNodeMap(beginLine, parent.getParent());
                }
            }
        } else {
            // For for loops and range-based for loops only the last child, the body, is walked, so
            // an initializer such as "i = 0, j = 1" is never recorded. Every other node has all of
            // its children walked.
            IASTNode[] nodes = parent.getChildren();
            // Skip modification to the Initializer for 'for' statement
            if (parent instanceof IASTForStatement
             || parent instanceof ICPPASTRangeBasedForStatement)
                checkNode(nodes[nodes.length - 1], beginLineList, endLineList, lineContents);
            else {
                for (IASTNode node : nodes) {
                    checkNode(node, beginLineList, endLineList, lineContents);
                }
            }
        }
    }


    /**
     * True when the first child is a composite type specifier and the text of the declaration's
     * specifier starts with "class".
     */
    private boolean isClassDefinition(IASTNode[] childs, IASTNode parent) {
        return childs.length > 0 && childs[0] instanceof IASTCompositeTypeSpecifier
                && ((IASTSimpleDeclaration) parent).getDeclSpecifier().toString().trim().startsWith("class");
    }

    /**
     * When the declaration is not allowed, each declarator child adds its start line once. So "int
     * a = 1, b = 2;" adds its line twice and becomes a candidate, while "int c = 3;" adds it once
     * and becomes a candidate only if something else on that line is also recorded.
     */
    private void checkSimpleDeclaration(IASTNode parent, List<Integer> beginLineList, List<Integer> endLineList, String[] lineContents) {
        IASTNode[] childs = parent.getChildren();

        boolean isAllowedDeclaration = checkIsAllowedDeclaration(childs);
        if (!isAllowedDeclaration) {
            // Child 0 is the declaration specifier, so the scan starts at 1.
            for (int i = 1; i < childs.length; i++) {
                int begineLine = childs[i].getFileLocation().getStartingLineNumber();
                int endLine = childs[i].getFileLocation().getEndingLineNumber();
                // Declarations whose specifier text starts with "struct" are never recorded.
                if (!((IASTSimpleDeclaration) parent).getDeclSpecifier().toString().trim().startsWith("struct")) {
                    // 去除childs[i]是上面的IASTEqualsInitializer
                    if (CxxCodeUtils.isDeclarator(childs[i])
                            && lineContents[begineLine - 1].contains(parent.getRawSignature())
                            && !CxxCodeUtils.existMacroExpansion(parent)) {
                        beginLineList.add(begineLine);
                        endLineList.add(endLine);

                        saveNodeMap(begineLine, parent);
                    }
                }
            }
        }
    }

    private void saveNodeMap(Integer begineLine, IASTNode parent) {
    	int actualLineNumber = begineLine;
        //防止被覆盖
        if (!lineToNodeMap.containsKey(actualLineNumber)) {
            lineToNodeMap.put(actualLineNumber, parent);
        }
    }

    /**
     * Returns false, meaning the declaration is recorded, when it has fewer than two declarators
     * or when a declarator after child 0 has more than one child and its last child is an equals
     * initializer. So "int a, b;" is allowed and not recorded, while "int a, b = 2;" is recorded.
     * Once a declarator has more than one child, only the initializer test decides.
     */
    private boolean checkIsAllowedDeclaration(IASTNode[] childs) {
        boolean isAllowedDeclaration = true;
        int declaratorCount = 0;
        for (IASTNode child : childs) {
            if (child instanceof IASTDeclarator) {
                declaratorCount++;
            }
        }
        if (declaratorCount >= 2) {
            for (int i = 1; i < childs.length; i++) {
                //去除类型，只关注Declarator
                if (childs[i] instanceof IASTDeclarator) {
                    //去除当存在array_decl[2]={3,4}的情况,所以查查结构
                    IASTNode[] declaratorChilds = childs[i].getChildren();
                    if (declaratorChilds.length > 1
                            && (declaratorChilds.length < 2
                            || declaratorChilds[declaratorChilds.length - 1] instanceof IASTEqualsInitializer
                    )) {
                        isAllowedDeclaration = false;
                    }
                }
            }
        } else {
            isAllowedDeclaration = false;
        }

        return isAllowedDeclaration;
    }

    /**
     * Plain = and each listed compound assignment count; comparisons and other operators do not.
     */
    private boolean isAssign(int operator) {
        return operator == IASTBinaryExpression.op_assign
                || operator == IASTBinaryExpression.op_binaryAndAssign
                || operator == IASTBinaryExpression.op_binaryOrAssign
                || operator == IASTBinaryExpression.op_binaryXorAssign
                || operator == IASTBinaryExpression.op_divideAssign
                || operator == IASTBinaryExpression.op_shiftLeftAssign
                || operator == IASTBinaryExpression.op_shiftRightAssign
                || operator == IASTBinaryExpression.op_multiplyAssign
                || operator == IASTBinaryExpression.op_minusAssign
                || operator == IASTBinaryExpression.op_plusAssign
                || operator == IASTBinaryExpression.op_moduloAssign;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MULTI_VAR_AND_ASSIGNMENT_ONELINE;
            info.description = "Multiple variable definitions and assignment statements cannot be written on one line.";
            fixerInfo = info;
        }

        return fixerInfo;
    }

    private void initArguments() {
        lineToNodeMap = new HashMap<>();
    }
}
