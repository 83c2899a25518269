/*
 * Flags plain assignments whose left side is a function parameter declared with array syntax. One
 * CDT visitor pass shares the arrayVariables set among three callbacks. Parameter declarations add
 * array-declared names to the set, expressions are checked against it, and each function
 * definition clears it. The result depends on the visitor reaching a definition before its
 * parameters and body, so that the set holds only the current function's names when its body is
 * checked.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;

public class AssignToArrayParameterVisitor extends CxxGenericDefectFixer {

    @Override public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Holds the names collected for the function currently being visited. It lives only for
        // this one call.
        Set<String> arrayVariables = new HashSet<>();
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
                shouldVisitDeclarations = true;
                shouldVisitParameterDeclarations = true;
            }

            @Override public int visit(IASTExpression expression) {
                visitExpression(expression, arrayVariables);
                return PROCESS_CONTINUE;
            }

            @Override public int visit(IASTDeclaration declaration) {
                visitDeclaration(declaration, arrayVariables);
                return PROCESS_CONTINUE;
            }

            @Override public int visit(IASTParameterDeclaration parameterDeclaration) {
                visitParameter(parameterDeclaration, arrayVariables);
                return PROCESS_CONTINUE;
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void visitExpression(IASTExpression expression, Set<String> arrayVariables) {
        if (expression instanceof IASTBinaryExpression
                && ((IASTBinaryExpression) expression).getOperator() == IASTBinaryExpression.op_assign) {
            IASTExpression leftOperand = ((IASTBinaryExpression) expression).getOperand1();
            // The left side is matched by its raw source text, so "arr = p" matches parameter arr,
            // while "arr[0] = 1" or "(arr) = p" does not. Only op_assign is tested, so compound
            // forms such as += are not checked.
            String operandName = leftOperand.getRawSignature();
            if (arrayVariables.contains(operandName)) {
                saveDefectInstance(expression.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().getDescription());
            }
        }
    }

    private void visitDeclaration(IASTDeclaration declaration, Set<String> arrayVariables) {
        if (declaration instanceof IASTFunctionDefinition) {
            // Runs when a definition is entered, before its parameter declarations are visited, so
            // names from the previous function are dropped. Array parameters of a plain prototype
            // are also added and remain until the next definition clears them.
            arrayVariables.clear();
        }
    }

    private void visitParameter(IASTParameterDeclaration parameterDeclaration, Set<String> arrayVariables) {
        IASTDeclarator declarator = parameterDeclaration.getDeclarator();
        if (declarator instanceof IASTArrayDeclarator) {
            // Both "int a[]" and "int a[10]" give an array declarator and add "a".
            String arrayName = declarator.getName().toString();
            arrayVariables.add(arrayName);
        }
    }

    @Override public FixerInfo getFixerInfo() {
        // The description is also the message stored with every defect this class reports.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ASSIGN_TO_ARRAY_PARAMETER;
            info.description = "assigning to array parameter.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
