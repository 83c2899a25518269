/*
 * Reports `for` loops whose first clause, when it is an expression rather than a declaration, has
 * no side effect. During one AST traversal, declarations are passed to
 * `CxxCodeUtils.visitDeclaration` and statements to `visitStatement`. Both share the same list of
 * known pure C library names and the same `localFunctions` map, so whatever the declaration pass
 * records is visible to later side-effect checks in the same file. `PclintUtils.lackSideEffect`
 * decides for each expression, and each hit is saved at the loop's starting line with the fixer
 * description.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

public class ForFirstExpressionLackSideEffectVisitor extends CxxGenericDefectFixer {
    /**
     * Checks one statement. It returns without reporting unless the statement is a `for` loop
     * whose initializer is an expression statement.
     */
    private void visitStatement(IASTStatement iastStatement, List<String> pureFunctions, Map<String, List<String>> localFunctions) {
        if (!(iastStatement instanceof IASTForStatement)) {
            return;
        }

        IASTStatement initializerStatement = ((IASTForStatement) iastStatement).getInitializerStatement();
        // An initializer such as `int i = 0` is a declaration statement, not an expression
        // statement, so it is never checked here.
        if (!(initializerStatement instanceof IASTExpressionStatement)) {
            return;
        }

        IASTExpression iastExpression = ((IASTExpressionStatement) initializerStatement).getExpression();
        // For a comma list such as `i, j`, the loop is reported only if every element lacks a side
        // effect. `i = 0, j` has an assignment, so it is not reported.
        if (iastExpression instanceof IASTExpressionList) {
            // Starts true and is ANDed with each element's result, so one expression with a side
            // effect clears it.
            boolean isReport = true;
            IASTExpression[] iastExpressions = ((IASTExpressionList) iastExpression).getExpressions();
            for (IASTExpression curExpression : iastExpressions) {
                // `&=` on booleans does not short-circuit, so `lackSideEffect` is still called for
                // the remaining elements after a false result.
                isReport &= PclintUtils.lackSideEffect(curExpression, pureFunctions, localFunctions);
            }
            if (isReport) {
                // Reported on the line where the `for` keyword starts, not the line of the
                // offending expression.
                saveDefectInstance(iastStatement.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
            }
        } else {
            if (PclintUtils.lackSideEffect(iastExpression, pureFunctions, localFunctions)) {
                saveDefectInstance(iastStatement.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Standard C math and string function names. `lackSideEffect` receives them as calls to
        // treat as pure, so an initializer like `sqrt(x)` can count as side-effect free.
        String[] cFunctionNames = {"strlen", "pow", "sqrt",
                "cos", "sin", "tan",
                "acos", "asin", "atan", "atan2",
                "cosh", "sinh", "tanh",
                "acosh","asinh","atanh",
                "exp", "frexp", "ldexp", "log", "log10", "modf",
                "exp2", "expm1", "ilogb", "log1p", "log2",
                "logb", "scalbn", "scalbln",
                "cbrt", "hypot",
                "erf", "erfc", "tgamma", "lgamma",
                "ceil", "floor", "fmod", "trunc", "round",
                "lround", "llround", "rint", "lrint", "llrint",
                "nearbyint", "remainder", "remquo",
                "copysign", "nan", "nextafter", "nexttoward",
                "fdim", "fmax", "fmin",
                "fabs", "abs",
                "fma",
                "max", "min",
        };

        // `Arrays.asList` gives a fixed-size list backed by the array, so it cannot be added to
        // later.
        List<String> pureFunctions = Arrays.asList(cFunctionNames);
        // Starts empty for each file. It is shared by the declaration and statement callbacks
        // below.
        Map<String, List<String>> localFunctions = new HashMap<>();

        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Both kinds of node are needed: declarations feed `localFunctions`, and
                // statements are checked.
                shouldVisitStatements = true;
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTStatement iastStatement) {
                visitStatement(iastStatement, pureFunctions, localFunctions);
                // Continuing into children means `for` loops nested inside other statements are
                // also checked.
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclaration iastDeclaration) {
                CxxCodeUtils.visitDeclaration(iastDeclaration, pureFunctions, localFunctions);
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on first use and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_FIRST_EXPRESSION_LACK_SIDE_EFFECT;
            fixerInfo.description = "first clause of for statement lacks side effects.";
        }

        return fixerInfo;
    }

}
