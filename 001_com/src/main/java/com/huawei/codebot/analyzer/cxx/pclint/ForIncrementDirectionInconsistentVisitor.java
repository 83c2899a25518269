/*
 * Reports `for` loops whose condition and iteration expression move the same variable in opposite
 * directions, such as `i < n` with `i--`. Each loop's condition is mapped to a
 * variable-to-direction table, +1 for `<`/`<=` and -1 for `>`/`>=`. The iteration expression is
 * mapped the same way, +1 for `++`/`+=` and -1 for `--`/`-=`. Every variable present in both
 * tables with different signs produces a defect naming it. Only plain identifiers count, so `a[i]`
 * or `p->n` never contributes an entry.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class ForIncrementDirectionInconsistentVisitor extends CxxGenericDefectFixer {
    /**
     * Compares the condition and iteration tables for one loop and saves a defect per mismatching
     * variable.
     */
    private void visitForStatement(IASTForStatement iastStatement) {

        IASTExpression conditionExpr = iastStatement.getConditionExpression();
        IASTExpression iterationExpr = iastStatement.getIterationExpression();

        // A loop with no condition or no iteration, such as `for (;;)`, has nothing to compare and
        // is skipped.
        if (conditionExpr == null || iterationExpr == null || conditionExpr instanceof IASTNullStatement ||
                iterationExpr instanceof IASTNullStatement) {
            return;
        }
        // A condition that is a lone identifier, such as `for (; p; p++)`, carries no direction.
        if (conditionExpr instanceof IASTIdExpression) {
            return;
        }

        // At most one entry ends up here, because only the top-level condition node is inspected.
        // `i < n && j > 0` is not relational at its top and yields an empty map, so nothing is
        // reported.
        Map<String, Integer> conditionVariables = new HashMap<>();
        getVariablesInConditionExpression(conditionExpr, conditionVariables);

        Map<String, Integer> iterationVariables = new HashMap<>();
        getVariablesInIterationExpression(iterationExpr, iterationVariables);


        // Only variables that appear in both tables are compared. Example: `for (i = 0; i < n; i
        // -= 2)` gives the condition table {i: 1} and the iteration table {i: -1}. The signs
        // differ, so a defect naming `i` is saved.
        for (Map.Entry<String, Integer> entry : iterationVariables.entrySet()) {
            String iterationVariableName = entry.getKey();
            if (!conditionVariables.containsKey(iterationVariableName)) {
                continue;
            }
            int direction1 = entry.getValue();
            int direction2 = conditionVariables.get(iterationVariableName);
            if (direction1 != direction2) {
                saveDefectInstance(iastStatement.getFileLocation().getStartingLineNumber(),
                        "for statement condition and increment directions are inconsistent （variable '" + iterationVariableName + "')");
            }
        }

    }

    /**
     * Fills the table from the iteration expression, recursing into comma lists. For a unary
     * expression it uses the operand; for a binary expression it uses the left operand. Each is
     * recorded only when it is a plain identifier and the operator has a nonzero direction. A
     * later entry for the same name overwrites an earlier one, so `i++, i--` leaves {i: -1}. `i =
     * i + 1` uses plain assignment, which maps to 0 and is ignored.
     */
    private void getVariablesInIterationExpression(IASTExpression node, Map<String, Integer> iterationVariables) {
        if (node instanceof IASTExpressionList) {
            IASTExpression[] iterationExpressionList = ((IASTExpressionList) node).getExpressions();
            for (IASTExpression iterationExpression : iterationExpressionList) {
                getVariablesInIterationExpression(iterationExpression, iterationVariables);
            }
        } else if (node instanceof IASTUnaryExpression) {
            final int operator = ((IASTUnaryExpression) node).getOperator();
            final IASTExpression operand = ((IASTUnaryExpression) node).getOperand();
            Optional<String> name = getVariablesInExpression(operand);
            int direction = getIncrementDirectionForUnaryOperator(operator);
            if (name.isPresent() && direction != 0) {
                iterationVariables.put(name.get(), direction);
            }
        } else if (node instanceof IASTBinaryExpression) {
            final int operator = ((IASTBinaryExpression) node).getOperator();
            final IASTExpression operand1 = ((IASTBinaryExpression) node).getOperand1();

            Optional<String> name = getVariablesInExpression(operand1);
            int direction = getIncrementDirectionForBinaryOperator(operator);
            if (name.isPresent() && direction != 0) {
                iterationVariables.put(name.get(), direction);
            }
        }
    }

    /**
     * Looks only at the left operand of a relational top-level condition. `n > i` therefore
     * records `n` with -1 and nothing for `i`.
     */
    private void getVariablesInConditionExpression(IASTNode node, Map<String, Integer> conditionVariables) {
        if (isRelationalExpr(node)) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) node;
            IASTExpression leftExpression = binaryExpression.getOperand1();
            Optional<String> variable = getVariablesInExpression(leftExpression);
            int direction = getIncrementDirectionForBinaryOperator(binaryExpression.getOperator());
            if (variable.isPresent() && direction != 0) {
                conditionVariables.put(variable.get(), direction);
            }
        }
    }

    /**
     * Returns the identifier's name only for a bare id expression. Any other shape, including
     * member access, subscripts and calls, gives empty.
     */
    private Optional<String> getVariablesInExpression(IASTNode node) {
        if (node instanceof IASTIdExpression) {
            return Optional.of(((IASTIdExpression) node).getName().toString());
        } else {
            return Optional.empty();
        }
    }

    private int getIncrementDirectionForUnaryOperator(int operator) {
        switch (operator) {
            case IASTUnaryExpression.op_prefixIncr:
            case IASTUnaryExpression.op_postFixIncr:
                return 1;
            case IASTUnaryExpression.op_prefixDecr:
            case IASTUnaryExpression.op_postFixDecr:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * One table serves both uses: compound assignments from the iteration and comparisons from the
     * condition. Counting up (`+=`) pairs with an upper bound (`<`, `<=`), and counting down pairs
     * with a lower bound. Any other operator returns 0, which callers treat as "no direction".
     */
    private int getIncrementDirectionForBinaryOperator(int operator) {
        switch (operator) {
            case IASTBinaryExpression.op_plusAssign:
            case IASTBinaryExpression.op_lessThan:
            case IASTBinaryExpression.op_lessEqual:
                return 1;
            case IASTBinaryExpression.op_minusAssign:
            case IASTBinaryExpression.op_greaterEqual:
            case IASTBinaryExpression.op_greaterThan:
                return -1;
            default:
                return 0;
        }
    }

    private boolean isRelationalExpr(IASTNode node) {
        // If any location of the node comes from a macro expansion, the condition is not treated
        // as relational, so conditions written through macros are never checked.
        if(node.getNodeLocations() != null) {
            for (IASTNodeLocation location : node.getNodeLocations()) {
                if (location instanceof IASTMacroExpansionLocation) {
                    return false;
                }
            }
        }
        if (!(node instanceof IASTBinaryExpression)) {
            return false;
        }
        int operator = ((IASTBinaryExpression) node).getOperator();
        return operator == IASTBinaryExpression.op_lessThan
                || operator == IASTBinaryExpression.op_lessEqual
                || operator == IASTBinaryExpression.op_greaterThan
                || operator == IASTBinaryExpression.op_greaterEqual;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Every statement in the file is visited, including loops nested in other loops, and each
        // `for` is checked on its own.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement iastStatement) {
                if (iastStatement instanceof IASTForStatement) {
                    visitForStatement((IASTForStatement) iastStatement);
                }

                return ASTVisitor.PROCESS_CONTINUE;
            }

        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Lazily created and cached in the inherited field. The per-defect message built above
        // adds the variable name to this text.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_DIRECTION_INCONSISTENT;
            fixerInfo.description = "for statement condition and increment directions are inconsistent.";
        }
        return fixerInfo;
    }
}
