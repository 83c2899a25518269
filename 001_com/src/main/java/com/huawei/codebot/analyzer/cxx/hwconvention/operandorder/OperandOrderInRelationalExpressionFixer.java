/*
 * Flags C/C++ comparisons whose left operand is a literal or a null name while the right operand
 * is not. It then rewrites them with the operands swapped and the operator mirrored. Detection
 * walks the translation unit from the root and stops at each binary expression. It descends
 * further only through expressions whose text holds && or ||, and classifies both operands of each
 * comparison it reaches. Flagged expressions that start on the same line are gathered into one
 * defect instance under the context key "nodes". generateFixCode later reads that list back to
 * rewrite that single source line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.operandorder;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * operand order of relational expressions fixer.
 */
public class OperandOrderInRelationalExpressionFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(OperandOrderInRelationalExpressionFixer.class);

    /**
     * Runs the whole-tree check, which saves defects as a side effect, then returns the instances
     * collected for the current file.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited field; its description also serves as the defect
        // message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_COMPARISION_CONDITION;
            info.description =
                    "When comparing expressions, follow the principle that the left"
                            + " side tends to change and the right side tends to remain unchanged.";

            fixerInfo = info;
        }
        return fixerInfo;
    }

    private void check(IASTTranslationUnit translationUnit) {
        ArrayList<String> variableList = new ArrayList<>();
        getVariableList(translationUnit, variableList);
        analyzeBinaryList(translationUnit);
    }

    /**
     * Descent stops at the first binary expression on each path. A comparison nested under a
     * non-logical binary expression, such as the "0 < x" in "(0 < x) + 1", is therefore not
     * visited.
     */
    private void analyzeBinaryList(IASTNode node) {
        if (node instanceof IASTBinaryExpression) {
            checkBinaryExpr(node);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                analyzeBinaryList(child);
            }
        }
    }

    private void checkBinaryExpr(IASTNode node) {
        String exp = node.getRawSignature();
        IASTBinaryExpression binaryExpression = (IASTBinaryExpression) node;
        binaryExpression.getNodeLocations();

        // skip assignments
        if (binaryExpression.getOperator() == 17) {
            return;
        }
        // check compare Expression
        if (exp.contains("||") || exp.contains("&&")) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                analyzeBinaryList(child);
            }
        } else if (isCompareOperator(exp)) {
            // deal with <>
            String expPlus = node.getParent() instanceof IASTExpression ? node.getParent().getRawSignature() : exp;

            // truely <>, should skip
            if (expPlus.contains("<") && expPlus.contains(">")) {
                return;
            }

            dealBinaryExpression(binaryExpression);
        }
    }

    // check exp contains compare operator. exclude '<<'
    private boolean isCompareOperator(String exp) {
        return Pattern.matches(".*(==|!=|<=|>=).*", exp)
                || (exp.contains("<") && !exp.contains("<<"))
                || (exp.contains(">") && !exp.contains(">>") && !exp.contains("->"));
    }

    private void dealBinaryExpression(IASTBinaryExpression binaryExpression) {
        // Needs two operand children; with fewer there is nothing to compare.
        if (binaryExpression.getChildren().length <= 1) {
            return;
        }

        String preName;
        IASTNode preNode = binaryExpression.getChildren()[0];
        // The left operand counts as CONSTANT when it is a literal other than the text "this", or
        // an id named "null" in any letter case. Any other plain id is SimpleVar, and other nodes
        // take their name from CxxCodeUtils.getIdExpressionName.
        if ((preNode instanceof IASTLiteralExpression && !preNode.getRawSignature().equals("this"))
                || (preNode instanceof IASTIdExpression
                && ((IASTIdExpression) preNode).getName().getRawSignature().toLowerCase(Locale.ROOT).equals("null"))) {
            preName = "CONSTANT";
        } else if (preNode instanceof IASTIdExpression) {
            preName = "SimpleVar";
        } else {
            preName = CxxCodeUtils.getIdExpressionName(preNode);
        }

        String postName;
        IASTNode postNode = binaryExpression.getChildren()[1];
        // Classified like the left side, except that every literal counts as CONSTANT here.
        if (postNode instanceof IASTLiteralExpression
                || (postNode instanceof IASTIdExpression
                && ((IASTIdExpression) postNode).getName().getRawSignature().toLowerCase(Locale.ROOT).equals("null"))) {
            postName = "CONSTANT";
        } else if (postNode instanceof IASTIdExpression) {
            postName = "SimpleVar";
        } else {
            postName = CxxCodeUtils.getIdExpressionName(postNode);
        }

        // Only a CONSTANT left side with a differently classified right side goes on. For example,
        // "0 < x" gives CONSTANT and SimpleVar and is flagged, while "0 < 1" (both CONSTANT) and
        // "x < 0" are not.
        if (preName == null || postName == null || preName.equals(postName)) {
            return;
        } else if (preName.equals("CONSTANT")) {
            // Restricts reporting to the six relational and equality operators, since the earlier
            // text test can pass for other operators.
            if (isCompareExp(binaryExpression.getOperator())) {
                String defectMsg = getFixerInfo().description;
                Integer buggyLineNumber =
                        binaryExpression.getFileLocation().getStartingLineNumber();

                // One defect per starting line: a later comparison on the same line is appended to
                // the first instance's node list instead of producing a second defect.
                Optional<DefectInstance> instance =
                        getCurrentFileDefectInstances().stream()
                                .filter(defectInstancex -> defectInstancex.getMainBuggyLineNumber()
                                        .equals(buggyLineNumber))
                                .findFirst();
                if (instance.isPresent()) {
                    ((List) instance.get()
                            .getContext()
                            .get("nodes")
                            .get(0))
                            .add(binaryExpression);
                } else {
                    // Wraps the node list so generateFixCode can read it back as element 0 under
                    // "nodes".
                    Context context = new Context();
                    List<IASTNode> nodes = new ArrayList<>();
                    nodes.add(binaryExpression);
                    context.add("nodes", (Object) nodes);
                    saveDefectInstance(buggyLineNumber, defectMsg, context);
                }
            }
            return;
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        String fixedCode = getCurrentFileModel().getFileLines().get(mainFixedLineNumber - 1);

        if (defectWarning.getContext().containsKey("nodes")) {
            // dealwith Context
            List<IASTNode> nodes = (List<IASTNode>) defectWarning.getContext().get("nodes").get(0);
            for (IASTNode node : nodes) {
                IASTBinaryExpression binaryExpression = (IASTBinaryExpression) node;
                String exp = binaryExpression.getRawSignature();
                String operand1 = binaryExpression.getOperand1().getRawSignature();
                String operand2 = binaryExpression.getOperand2().getRawSignature();

                String operatorSrc = getOperator(binaryExpression.getOperator(), true);
                String operatorDes = getOperator(binaryExpression.getOperator(), false);

                // replaceEach swaps both operand texts in one pass, so text produced by the first
                // replacement is not rewritten again by the second.
                String fixedExp =
                        StringUtils.replaceEach(
                                exp, new String[]{operand1, operand2}, new String[]{operand2, operand1});

                // Only the text between the swapped operands holds the operator. A comparison
                // written inside a macro call has the call's text as both operands and is left as is.
                int middleEnd = fixedExp.length() - operand1.length();
                // Worked example: exp "0 < x", operand1 "0", operand2 "x". The swap gives "x < 0",
                // middleEnd is 5 - 1 = 4, middle is " < ", and the operator becomes " > ", giving
                // "x > 0".
                if (operand2.length() <= middleEnd) {
                    String middle = fixedExp.substring(operand2.length(), middleEnd);
                    fixedExp = operand2 + middle.replace(operatorSrc.trim(), operatorDes.trim()) + operand1;
                }
                // String.replace rewrites every occurrence of the original text on the line, so
                // identical comparisons elsewhere on that line change too.
                fixedCode = fixedCode.replace(exp, fixedExp);
            }
        }

        CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedCode);
    }

    /**
     * With flag true it returns the operator as written; with false it returns the mirror used
     * after swapping operands. == and != read the same both ways, and any other operator yields a
     * single space.
     */
    private String getOperator(int operator, boolean flag) {
        switch (operator) {
            case IASTBinaryExpression.op_lessThan:
                if (flag) {
                    return " < ";
                } else {
                    return " > ";
                }
            case IASTBinaryExpression.op_greaterThan:
                if (flag) {
                    return " > ";
                } else {
                    return " < ";
                }
            case IASTBinaryExpression.op_lessEqual:
                if (flag) {
                    return " <= ";
                } else {
                    return " >= ";
                }
            case IASTBinaryExpression.op_greaterEqual:
                if (flag) {
                    return " >= ";
                } else {
                    return " <= ";
                }
            case IASTBinaryExpression.op_equals:
                return " == ";
            case IASTBinaryExpression.op_notequals:
                return " != ";
            default:
                return " ";
        }
    }

    /**
     * Recursively collects, without duplicates or empty names, each function parameter name and
     * the left operand name of each binary expression that is a whole expression statement, e.g.
     * "x" in "x = 1;". It does not descend beneath either kind of node.
     */
    private void getVariableList(IASTNode node, ArrayList<String> variableList) {
        // collect function parameter names
        if (node instanceof IASTStandardFunctionDeclarator) {
            IASTStandardFunctionDeclarator declarator = (IASTStandardFunctionDeclarator) node;
            int paraNum = declarator.getParameters().length;
            if (paraNum != 0) {
                for (int i = 0; i < paraNum; i++) {
                    String varName = declarator.getParameters()[i].getDeclarator().getName().getRawSignature();
                    if (!variableList.contains(varName) && !varName.equals("")) {
                        variableList.add(varName);
                    }
                }
            }
        } // check ExpressionStatement
        else if (node instanceof IASTExpressionStatement) {
            IASTNode child = node.getChildren()[0];
            if (child instanceof IASTBinaryExpression) {
                IASTNode grandChild = child.getChildren()[0];
                String paraName = CxxCodeUtils.getIdExpressionName(grandChild);
                if (!variableList.contains(paraName) && !paraName.equals("")) {
                    variableList.add(paraName);
                }
            }
        } else {
            for (IASTNode child : node.getChildren()) {
                getVariableList(child, variableList);
            }
        }
    }

    /**
     * True for <, >, <=, >=, == and !=, the operators getOperator can mirror.
     */
    private boolean isCompareExp(int opt) {
        return opt == IASTBinaryExpression.op_greaterEqual
                || opt == IASTBinaryExpression.op_greaterThan
                || opt == IASTBinaryExpression.op_lessEqual
                || opt == IASTBinaryExpression.op_lessThan
                || opt == IASTBinaryExpression.op_equals
                || opt == IASTBinaryExpression.op_notequals;
    }
}
