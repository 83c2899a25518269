/*
 * Reports void functions named like Get or Find accessors that write their result through a
 * pointer or array parameter. detectDefectsForFileModel stores the file model, then check collects
 * function definitions and filters them by declarator and return-type text. outputCheck gathers
 * the names assigned in the body via getBinaryList and reports each pointer or array parameter
 * found among them. The model must be stored before check runs, because outputCheck reads columns
 * from it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.returnandoutput;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class ReturnAndOutputChecker extends CxxGenericDefectFixer {
    private CxxFileModel cxxFileModel;
    /**
     * Plain assignment plus ten compound assignments; an operator in this list marks its left
     * operand as written.
     */
    private static final List<Integer> ASSIGN_OPERATOR_LIST =
            Arrays.asList(IASTBinaryExpression.op_assign, IASTBinaryExpression.op_binaryAndAssign,
                    IASTBinaryExpression.op_binaryOrAssign, IASTBinaryExpression.op_binaryXorAssign,
                    IASTBinaryExpression.op_divideAssign, IASTBinaryExpression.op_minusAssign,
                    IASTBinaryExpression.op_moduloAssign, IASTBinaryExpression.op_multiplyAssign,
                    IASTBinaryExpression.op_plusAssign, IASTBinaryExpression.op_shiftLeftAssign,
                    IASTBinaryExpression.op_shiftRightAssign);

    private void check(IASTTranslationUnit translationUnit) {
        List<IASTNode> funcDefinitionList = new ArrayList();
        getFuncDefinitionList(translationUnit, funcDefinitionList);
        for (IASTNode funcDefinition : funcDefinitionList) {
            String typeSpecifier = ((IASTFunctionDefinition) funcDefinition).getDeclSpecifier().getRawSignature();
            String funcDeclarator = ((IASTFunctionDefinition) funcDefinition).getDeclarator().getRawSignature();
            // Pattern.matches must match the whole text: "GetValue(int *out)" passes, while
            // "GetX(int *out)", "getValue()" and "*GetPtr()" fail. The return type must be exactly
            // the text void or VOS_VOID, so a type that is only resolved to void does not count.
            if ((Pattern.matches("Get[A-Z][a-z]+.*", funcDeclarator)
                    || Pattern.matches("Find[A-Z][a-z]+.*", funcDeclarator))
                    && (typeSpecifier.equals("void") || typeSpecifier.equals("VOS_VOID"))) {
                outputCheck(funcDefinition);
            }
        }
    }

    private void outputCheck(IASTNode funcDefinition) {
        if (!(funcDefinition instanceof IASTFunctionDefinition)) {
            return;
        }
        IASTNode funcDeclarator = ((IASTFunctionDefinition) funcDefinition).getDeclarator();
        IASTNode[] funcChildren = funcDeclarator.getChildren();
        List<String> preBinaryList = new ArrayList<>();
        getBinaryList(funcDefinition, preBinaryList);
        for (IASTNode functionChild : funcChildren) {
            if (functionChild instanceof IASTParameterDeclaration) {
                IASTNode declaratorNode = ((IASTParameterDeclaration) functionChild).getDeclarator();
                String astName = getASTName(declaratorNode);
                // A parameter qualifies when its declarator text contains a star, e.g. "*out", or
                // it is an array declarator, and its first name appears among the assigned names.
                // Names are compared as plain text.
                if ((Pattern.matches(".*\\*.*", declaratorNode.getRawSignature())
                        || declaratorNode instanceof IASTArrayDeclarator) && preBinaryList.contains(astName)) {
                    String defectMsg = getFixerInfo().getDescription();
                    // Every defect of a function sits at the definition's start line and first
                    // non-blank column, one per matching parameter.
                    int line = funcDefinition.getFileLocation().getStartingLineNumber();
                    int column = cxxFileModel.getNonSpaceStartColumn(line);
                    saveDefectInstance(line, column, defectMsg);
                }
            }
        }
    }

    /**
     * Collects definitions depth-first in source order; the descent stops at a definition, so
     * definitions nested inside one are not collected separately.
     */
    private void getFuncDefinitionList(IASTNode node, List<IASTNode> funcDefinitionList) {
        if (node instanceof IASTFunctionDefinition) {
            funcDefinitionList.add(node);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getFuncDefinitionList(child, funcDefinitionList);
            }
        }
    }

    /**
     * The && and || nodes are descended into, so "ok && (*out = v)" yields "out". Other binary
     * operators are neither collected nor descended, so "x + (*out = 1)" yields nothing. The right
     * side of an assignment is not visited, so "a = *b = c" yields only "a". Non-binary nodes are
     * descended into.
     */
    private void getBinaryList(IASTNode binaryExpressionNode, List<String> preBinaryList) {
        if (binaryExpressionNode instanceof IASTBinaryExpression) {
            int assignOperator = ((IASTBinaryExpression) binaryExpressionNode).getOperator();
            if (assignOperator == IASTBinaryExpression.op_logicalAnd
                    || assignOperator == IASTBinaryExpression.op_logicalOr) {
                IASTNode[] children = binaryExpressionNode.getChildren();
                for (IASTNode child : children) {
                    getBinaryList(child, preBinaryList);
                }
            }
            if (ASSIGN_OPERATOR_LIST.contains(assignOperator)) {
                // Child 0 of an assignment is its left-hand side. Its identifiers are collected,
                // those of an index excepted: out[*idx] = 1 adds only "out".
                IASTNode preNode = binaryExpressionNode.getChildren()[0];
                List<IASTNode> preIdExpressionList = new ArrayList<>();
                // Without a subscript, every identifier on the left counts, so "p->n = 0" adds
                // "p".
                IASTNode arraySubscriptNode = getArraySubscript(preNode);
                if (arraySubscriptNode != null) {
                    IASTNode targetNode = arraySubscriptNode.getChildren()[0];
                    getIdExpression(targetNode, preIdExpressionList);
                } else {
                    getIdExpression(preNode, preIdExpressionList);
                }
                for (IASTNode pre : preIdExpressionList) {
                    preBinaryList.add(pre.getRawSignature());
                }
            }
        } else {
            IASTNode[] children = binaryExpressionNode.getChildren();
            for (IASTNode child : children) {
                getBinaryList(child, preBinaryList);
            }
        }
    }

    private void getIdExpression(IASTNode node, List<IASTNode> idExpressionNode) {
        if (node instanceof IASTIdExpression) {
            idExpressionNode.add(node);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getIdExpression(child, idExpressionNode);
            }
        }
    }

    /**
     * Returns the text of the first IASTName found depth-first, or null when there is none, as for
     * an unnamed parameter.
     */
    private String getASTName(IASTNode node) {
        String astname = null;
        if (!(node instanceof IASTName)) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                astname = getASTName(child);
                if (astname != null) {
                    return astname;
                }
            }
        } else {
            astname = node.getRawSignature();
        }
        return astname;
    }

    /**
     * Returns the first subscript found depth-first. A subscript whose text looks like "s[i].v[j]"
     * is passed over for an inner one. For "s[i].v[j] = 0" this picks "s[i]", which gives "s".
     * Taking the outer one would add both "s" and "i".
     */
    private IASTNode getArraySubscript(IASTNode node) {
        IASTNode arraySubscriptExpression = null;
        if (!(node instanceof IASTArraySubscriptExpression)
                || Pattern.matches(".*\\[.*]\\..*\\[.*]", node.getRawSignature())) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                arraySubscriptExpression = getArraySubscript(child);
                if (arraySubscriptExpression != null) {
                    return arraySubscriptExpression;
                }
            }
        } else {
            arraySubscriptExpression = node;
        }
        return arraySubscriptExpression;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        cxxFileModel = fileModel;
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    /**
     * Built on the first call and cached in the inherited fixerInfo field; its description becomes
     * each defect message.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_RETURN_AND_OUTPUT;
            info.description = "Use the return value instead of the output parameter when designing a function.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
