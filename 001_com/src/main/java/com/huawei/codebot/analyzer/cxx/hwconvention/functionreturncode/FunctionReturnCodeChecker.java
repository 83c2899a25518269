/*
 * Finds calls whose returned error code is ignored, using two passes over one translation unit.
 * The first pass marks a function defined in the unit as returning an error code when it returns
 * an all-uppercase name, or returns a variable that is assigned one. The second pass visits every
 * call. When the callee's raw text equals a marked function's declarator name, it climbs the
 * call's ancestors looking for a consuming construct. Each call that finds none is saved as a
 * defect at its starting line, with the rule description as the message.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.functionreturncode;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionReturnCodeChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FunctionReturnCodeChecker.class);

    //运算符type定义
    private Integer LOGICAL_AND     = 15;
    /**
     * Compared with the codes returned by IASTBinaryExpression.getOperator() in dealBinaryExp;
     * they are boxed, so the comparisons there use equals.
     */
    private Integer LOGICAL_OR      = 16;
    private Integer ASSIGNMENT      = 17;


    /**
     * The order matters: the list must be complete for the whole unit before any call is checked,
     * so a call that appears above its callee's definition is still matched.
     */
    private void checkFunctionReturnCode(IASTTranslationUnit tu) {
        //存储带返回值的函数
        List<String> retCodeFuncList = new ArrayList<>();
        //获取返回值为error code的函数名
        getFunctionHasReturnCode(tu, retCodeFuncList);
        //判断返回err code的函数被调用后是否有判断语句
        checkFunctionCall(tu, retCodeFuncList);
    }

    private void checkFunctionCall(IASTNode node, List<String> retCodeFuncList) {
        if (node == null) {
            return;
        }

        // A call node ends the descent, so its callee and argument subtrees are not searched
        // further.
        if (node instanceof IASTFunctionCallExpression) {
            if (node.getFileLocation() == null) {
                return;
            }

            String funName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();
            int line = node.getFileLocation().getStartingLineNumber();
            // The match is exact text: a call written as f matches a definition named f, but a
            // qualified or member spelling of the same function does not.
            if (retCodeFuncList.contains(funName)) { // 调用的函数返回值为error code
                // 判断该返回值是否有校验
                if (!validCheckCode(node)) {
                    String defectMsg = getFixerInfo().getDescription();
                    saveDefectInstance(line, defectMsg);
                }
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkFunctionCall(child, retCodeFuncList);
            }
        }

    }
    // 判断函数调用有无进行校验
    // 传入node为函数调用
    private boolean validCheckCode(IASTNode node) {
        // Walks up through the ancestors, stopping at the call's own statement, the enclosing
        // function or the unit, so a bare call statement inside an if body is not used.
        IASTNode localNode = node;
        while (true) {
            // On the first pass localNode is the call expression itself. Reaching a statement
            // means no consuming parent was found below it; for example, in f(); the call's parent
            // is an expression statement, and the next pass returns false.
            if (localNode instanceof IASTStatement) {
                return false;
            }
            IASTNode parent = localNode.getParent();
            // Only the nearest enclosing construct is tested. For example, if (f()) and x = f()
            // return true at once, while f(); inside an if body stops at its own statement first.
            if (isUnCheckedNode(parent)) {
                return true;
            }

            if (parent instanceof IASTFunctionDefinition || parent instanceof IASTTranslationUnit) {
                return false;
            }

            localNode = parent;
        }

    }

    // 判断节点是否属于使用了返回值的语法
    private boolean isUnCheckedNode(IASTNode node) {
        // Any binary expression counts, so comparisons, arithmetic and plain assignment all treat
        // the result as used, as do if and switch conditions, return values and initializers.
        if (node instanceof IASTBinaryExpression
                || node instanceof IASTIfStatement
                || node instanceof IASTSwitchStatement
                || node instanceof IASTReturnStatement
                || node instanceof IASTEqualsInitializer) {
            return true;
        }

        return false;
    }

    // 找出所有返回值为error code的函数
    // 通过统计return nodes 和 assign nodes 中的变量或常量值进行判断
    private void getFunctionHasReturnCode(IASTNode node, List<String> retCodeFuncList) {
        // Definitions end the descent, so the search is not continued inside a function body.
        if (node instanceof IASTFunctionDefinition) {
            String funcName = ((IASTFunctionDefinition) node).getDeclarator().getName().getRawSignature();
            List<String> returnList = new ArrayList<>();
            Map<String, List<String>> assignMap = new HashMap<>();
            // For a definition whose raw text starts with void, both collections stay empty, so
            // checkReturnList yields false and the function is never marked.
            if (!node.getRawSignature().startsWith("void")) {
                getReturnList(node, returnList);
                getAssignExpression(node, assignMap);
                getAssignDeclarator(node, assignMap);
            }

            boolean hasReturnCode = checkReturnList(returnList, assignMap);
            if (hasReturnCode) {
                retCodeFuncList.add(funcName);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getFunctionHasReturnCode(child, retCodeFuncList);
            }
        }
    }

    /**
     * A direct constant return decides at once. Otherwise each returned variable is looked up. For
     * example, returnList [ret] with assignMap {ret: [CONSTANT, rc]} returns true, while {ret:
     * [rc]} returns false.
     */
    private boolean checkReturnList(List<String> returnList, Map<String, List<String>> assignMap) {
        boolean hasReturnCode = false;
        if (returnList.contains("CONSTANT")) {// 若return的值为常量，则该函数的返回值为error code
            hasReturnCode = true;
            return hasReturnCode;
        }

        for (String retName : returnList) {
            if (assignMap.keySet().contains(retName)) {
                if (assignMap.get(retName).contains("CONSTANT")) {// 函数存在error code return
                    hasReturnCode = true;
                    return hasReturnCode;
                }
            }
        }

        return hasReturnCode;
    }
    // get variable declare with assign, such as: int i = 0;
    private void getAssignDeclarator(IASTNode node, Map<String, List<String>> assignMap) {
        // A declarator with at least two children may carry an initializer; dealDecNode checks the
        // exact shape. Declarators are not searched further.
        if (node instanceof IASTDeclarator) {
            if (node.getChildren().length  >= 2) {
                dealDecNode(node, assignMap);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getAssignDeclarator(child, assignMap);
            }
        }
    }

    private void dealDecNode(IASTNode node, Map<String, List<String>> assignMap) {
        IASTNode preNode = node.getChildren()[0]; //对应变量
        IASTNode postNode = node.getChildren()[1]; // 对应常量
        if (preNode instanceof IASTName && postNode instanceof IASTEqualsInitializer) {
            String preName = preNode.getRawSignature();
            String postName = CxxCodeUtils.getIdExpressionName(postNode);
            // The pattern allows only uppercase letters and underscores. For example, ERR_FAIL
            // becomes CONSTANT, but ERR1 and Err_fail stay as names.
            if (postName != null && Pattern.matches("[A-Z_]+", postName)) {// 大写常量表示return error code
                postName = "CONSTANT";
            }

            if (preName == null || postName == null) {
                return;
            }
            // The first source seen for a variable creates its list; later distinct sources are
            // appended once each, so repeated assignments of the same value add nothing.
            if (!assignMap.keySet().contains(preName)) {
                List<String> assignValue = new ArrayList<>();
                assignValue.add(postName);
                assignMap.put(preName, assignValue);
            }

            if (!assignMap.get(preName).contains(postName)) {
                assignMap.get(preName).add(postName);
            }
        }
    }

    // get variable assign with assignment expression, such as: int i = 0; i = abc;
    private void getAssignExpression(IASTNode node, Map<String, List<String>> assignMap) {
        // Only the outermost binary expression on each path is handed over; dealBinaryExp alone
        // decides whether to look deeper.
        if (node instanceof IASTBinaryExpression) {
            dealBinaryExp(node, assignMap);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getAssignExpression(child, assignMap);
            }
        }
    }

    private void dealBinaryExp(IASTNode node, Map<String, List<String>> assignMap) {
        Integer op = ((IASTBinaryExpression) node).getOperator();
        // Operands of && and || are searched again, so an assignment such as (ret = ERR_X) && ok
        // is still found. Operands of other operators are not searched.
        if (op.equals(LOGICAL_AND) || op.equals(LOGICAL_OR)) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getAssignExpression(child, assignMap);
            }
        }

        // Child 0 is the left-hand side and child 1 the right-hand side. A literal on either side
        // leaves its name null, so ret = 0 records nothing; only uppercase identifiers count as
        // error codes.
        if (op.equals(ASSIGNMENT)) {// =号
            String preName = null;
            String postName = null;
            IASTNode preNode = node.getChildren()[0]; //对应变量
            if (!(preNode instanceof IASTLiteralExpression)) {
                preName = CxxCodeUtils.getIdExpressionName(preNode);
            }

            IASTNode postNode = node.getChildren()[1]; // 对应常量或变量
            if (!(postNode instanceof IASTLiteralExpression)) {
                postName = CxxCodeUtils.getIdExpressionName(postNode);
                if (postName != null && Pattern.matches("[A-Z_]+", postName)) {// 大写常量表示return error code
                    postName = "CONSTANT";
                }
            }

            if (preName == null || postName == null) {
                return;
            }

            if (!assignMap.keySet().contains(preName)) {
                List<String> assignValue = new ArrayList<>();
                assignValue.add(postName);
                assignMap.put(preName, assignValue);
            }

            if (!assignMap.get(preName).contains(postName)) {
                assignMap.get(preName).add(postName);
            }
        }
    }

    // 统计函数中return 的常量或变量值
    private void getReturnList(IASTNode node, List<String> returnList) {
        // Return statements end the descent. A return whose value yields no name from
        // CxxCodeUtils.getIdExpressionName is ignored.
        if (node instanceof IASTReturnStatement) {
            String returnName = CxxCodeUtils.getIdExpressionName(node);
            if (returnName == null) {
                return;
            }

            // All uppercase returns collapse into one CONSTANT entry. Any other name is kept once,
            // for later lookup in assignMap.
            if (Pattern.matches("[A-Z_]+", returnName)) { // 大写常量表示return error code
                if (!returnList.contains("CONSTANT")) {
                    returnList.add("CONSTANT");
                }
            }

            if (!Pattern.matches("[A-Z_]+", returnName)) { // 变量名
                if (!returnList.contains(returnName)) {
                    returnList.add(returnName);
                }
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getReturnList(child, returnList);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Defects are gathered through saveDefectInstance during the walk and then returned for
        // the current file.
        checkFunctionReturnCode(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily and cached in the inherited field; its description doubles as the defect
        // message in checkFunctionCall.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_RETURN_CODE;
            info.description = "Process all returned error codes.";
            fixerInfo = info;
        }

        return fixerInfo;
    }

}
