/*
 * Reports `for` loops whose condition compares a variable that the iteration expression steps
 * against `NULL` with `==`. For each loop, it gathers the raw text of the stepped variables from
 * the iteration. It then searches the condition tree for a name, subscript or field reference with
 * the same text and climbs to its nearest binary-expression ancestor. The first such ancestor that
 * is an `==` is reported when its right operand's source text is exactly `NULL`. One set and one
 * list, created per file, are reused across loops as scratch space and cleared before use.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class ForIncrementIsNullVisitor extends CxxGenericDefectFixer {

    /**
     * Handles one statement. The shared containers are cleared first so nothing from a previous
     * loop leaks into this one.
     */
    private void visitStatement(IASTStatement iastStatement, Set<String> incrementVariables, List<IASTExpression> expressionContainer) {

        if (!(iastStatement instanceof IASTForStatement)) {
            return;
        }
        incrementVariables.clear();
        expressionContainer.clear();
        IASTExpression condition = ((IASTForStatement) iastStatement).getConditionExpression();
        IASTExpression iteration = ((IASTForStatement) iastStatement).getIterationExpression();

        // Loops missing a condition or iteration are skipped.
        if (condition instanceof IASTNullStatement || iteration instanceof IASTNullStatement
                || condition == null || iteration == null) {
            return;
        }
        // The top-level condition must be a binary expression, so `for (; p; p++)` or a negated
        // condition is not examined.
        if(!(condition instanceof IASTBinaryExpression)) {
            return;
        }

        getIncrementVariables(iteration, incrementVariables);
        // Example: `for (p = buf; p == NULL; p++)`. The iteration yields {"p"}, the name `p` in
        // the condition climbs to `p == NULL`, and its right operand's text is `NULL`, so a defect
        // naming `p` is saved.
        for (String incrementName : incrementVariables) {
            // Cleared per name, so each variable's search starts empty.
            expressionContainer.clear();
            getBinaryExpression(condition, expressionContainer, incrementName);
            if(expressionContainer.size() == 0) {
                continue;
            }

            // Only the first `==` found in tree order is tested, so a later `q == NULL` in the
            // same condition is not looked at for that name.
            IASTExpression equalsExpression = expressionContainer.get(0);
            // Only the right operand is compared, and as exact source text, so `NULL == p` or a
            // literal `0` does not match.
            if(!(equalsExpression instanceof IASTBinaryExpression)
                    || !(((IASTBinaryExpression) equalsExpression).getOperand2().getRawSignature()).equals("NULL")) {
                continue;
            }
            saveDefectInstance(equalsExpression.getFileLocation().getStartingLineNumber(),
                    " variable: " + incrementName);
        }

    }

    /**
     * Records the source text of the first child of a unary or binary iteration expression. For
     * `p++` that is `p`, and for `p += 2` the left side `p`. Comma lists are walked recursively,
     * and any other node shape adds nothing.
     */
    private void getIncrementVariables(IASTNode node ,Set<String> incrementVariables) {
        if(node instanceof IASTUnaryExpression || node instanceof IASTBinaryExpression) {
            String incrementVariableName = node.getChildren()[0].getRawSignature();
            incrementVariables.add(incrementVariableName);
        } else  if(node instanceof IASTExpressionList) {
            IASTNode[] children = node.getChildren();
            for(IASTNode child : children) {
                getIncrementVariables(child, incrementVariables);
            }
        }
    }

    /**
     * Searches the condition for matches of `incrementName` and collects matching `==`
     * expressions. Text comparison is exact, so `p` does not match `p->next`.
     */
    private void getBinaryExpression(IASTNode node, List<IASTExpression> expressionContainer, String incrementName) {
        if(node instanceof IASTName || node instanceof IASTArraySubscriptExpression
                || node instanceof IASTFieldReference) {
            String nodeName = node.getRawSignature();

            if(nodeName.equals(incrementName)) {
                // Walks up from the matched node to the closest enclosing binary expression.
                // Reaching the `for` statement first ends the search for this node without adding
                // anything.
                while(!(node instanceof IASTBinaryExpression)) {
                    IASTNode nodeParent = node.getParent();
                    if(nodeParent instanceof IASTForStatement) {
                        return;
                    }
                    node = nodeParent;
                }
                int operator = ((IASTBinaryExpression) node).getOperator();
                // Other operators such as `!=` or `<` are ignored even if they mention the
                // variable.
                if(operator == IASTBinaryExpression.op_equals) {
                    expressionContainer.add((IASTExpression)node);
                }
            }

        } else {
            IASTNode[] children = node.getChildren();
            for(IASTNode childNode : children) {
                getBinaryExpression(childNode, expressionContainer, incrementName);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Created once per file and handed to every `visitStatement` call, which clears them
        // before use.
        Set<String> incrementVariables = new HashSet<>();
        List<IASTExpression> expressionContainer = new ArrayList<>();


        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement iastStatement) {
                visitStatement(iastStatement, incrementVariables, expressionContainer);
                return PROCESS_CONTINUE;
            }

        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_EQUALS_NULL;
            fixerInfo.description = "for statement condition tests incremented/decremented pointer for null.";
        }

        return fixerInfo;
    }


}
