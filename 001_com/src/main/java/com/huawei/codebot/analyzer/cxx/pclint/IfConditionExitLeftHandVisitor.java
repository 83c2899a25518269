/*
 * Reports if-statement conditions in which the left operand of a && or || contains a call written
 * exactly as exit. detectDefectsForFileModel walks every statement and hands each if statement to
 * visitForStatement. visitForStatement walks the condition and, for each logical operator, runs a
 * second walk over that operator's left operand. Each hit is saved at the condition's starting
 * line, and the accumulated records are returned at the end.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class IfConditionExitLeftHandVisitor extends CxxGenericDefectFixer {
    
    private void visitForStatement(IASTIfStatement ifStatement) {
        final IASTExpression condition = ifStatement.getConditionExpression();
        // Returns when the if has no condition expression, so the calls on condition below are
        // never made on null.
        if (condition == null || (condition instanceof IASTNullStatement)) {
            return;
        }
        // Every expression in the condition is visited, including logical operators nested in
        // parentheses or call arguments, so each && or || gets its own left-operand check.
        condition.accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
            }
            
            @Override
            public int visit(IASTExpression expr) {
                if (!(expr instanceof IASTBinaryExpression)) {
                    return super.visit(expr);
                }
                IASTBinaryExpression binaryExpression = (IASTBinaryExpression) expr;
                int op = binaryExpression.getOperator();
                if (op != IASTBinaryExpression.op_logicalAnd && op != IASTBinaryExpression.op_logicalOr) {
                    return super.visit(expr);
                }
                IASTExpression operand1 = binaryExpression.getOperand1();
                // The whole left subtree is walked, so foo(exit(1)) && b is found too; for exit(0)
                // && a && b, which parses as (exit(0) && a) && b, both operators see the call on
                // their left, so the same line is saved twice.
                operand1.accept(new ASTVisitor() {
                    {
                        shouldVisitExpressions = true;
                    }

                    public int visit(IASTExpression expr) {
                        if (!(expr instanceof IASTFunctionCallExpression)) {
                            return super.visit(expr);
                        }
                        IASTFunctionCallExpression call = (IASTFunctionCallExpression) expr;
                        // Compares the callee's raw source text only, so a qualified spelling such
                        // as std::exit is not reported; calls in the right operand are never
                        // inspected.
                        if (call.getFunctionNameExpression().getRawSignature().equals("exit")) {
                            saveDefectInstance(condition.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
                        }
                        return super.visit(expr);
                    }
                });
                return super.visit(expr);
            }
        });
    }
    
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit ast = fileModel.getAstTranlationUnit();
        ast.accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                if (statement instanceof IASTIfStatement) {
                    visitForStatement((IASTIfStatement) statement);
                }
                // Continuing lets the walk reach if statements nested in bodies and else branches,
                // each checked on its own.
                return PROCESS_CONTINUE;
            }
        });
        
        return getCurrentFileDefectInstances();
    }
    
    @Override
    public FixerInfo getFixerInfo() {
        // Builds the rule's type and description on first use and returns the cached instance
        // afterwards.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_IF_CONDITION_EXIT_LEFT_HAND;
            info.description = "left hand side of logical operator contains call to function that does not return ('exit')";
            fixerInfo = info;
        }
        return fixerInfo;
    }
    
}
