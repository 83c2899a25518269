/*
 * Flags C/C++ for loops whose third clause PclintUtils.lackSideEffect judges to have no effect.
 * One ASTVisitor walks the translation unit. Each declaration goes to
 * CxxCodeUtils.visitDeclaration together with the built-in pure-function list and a local-function
 * map. Each statement goes to visitStatement, which tests the iteration expression and records a
 * defect at the loop's first line. Both callbacks share one map in traversal order, so any entries
 * already added to it when a loop is reached are what that loop's check sees.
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
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

/**
 * for的第三个表达式缺少副作用(no effect)
 */
public class ForThirdExpressionLackSideEffectVisitor extends CxxGenericDefectFixer {
    /**
     * Only for statements are examined; other statements return at once. Nested loops are still
     * reached because the outer walker keeps descending.
     */
    private void visitStatement(IASTStatement statement, List<String> pureFunctions,
                                Map<String, List<String>> localFunctions) {
        if (!(statement instanceof IASTForStatement)) {
            return;
        }
        IASTForStatement forStatement = (IASTForStatement) statement;
        IASTExpression iterationExpression = forStatement.getIterationExpression();

        // A comma-separated third clause such as i++, j++ arrives as an expression list and is
        // judged item by item. A single expression takes the else branch.
        if (iterationExpression instanceof IASTExpressionList) {
            // This starts true and is combined with each item's verdict through &=. That operator
            // does not short-circuit, so every item is still passed to lackSideEffect. The loop is
            // flagged only if all items lack effects, so i++, j is not reported.
            boolean lackSideEffect = true;
            for (IASTExpression expression : ((IASTExpressionList) iterationExpression).getExpressions()) {
                // 只要子项有副作用，就整个表达式就认为是有副作用的
                lackSideEffect &= PclintUtils.lackSideEffect(expression, pureFunctions, localFunctions);
            }
            if (lackSideEffect) {
                // The defect is placed at the for statement's starting line, not at the clause's
                // own line.
                saveDefectInstance(statement.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
            }
        } else {
            // An omitted third clause, as in for (;;), gives null and is not reported.
            if (iterationExpression == null) {
                return;
            }
            if (PclintUtils.lackSideEffect(iterationExpression, pureFunctions, localFunctions)) {
                saveDefectInstance(statement.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // 一些纯函数，他们没有副作用，只不过代码库无法检查到他们
        List<String> pureFunctions = Arrays.asList("strlen",

                // 数学库函数
                "pow", "sqrt", "cos", "sin", "tan", "acos", "asin", "atan", "atan2", "cosh", "sinh", "tanh", "acosh", "asinh",
                "atanh", "exp", "frexp", "ldexp", "log", "log10", "modf", "exp2", "expm1", "ilogb", "log1p", "log2", "logb",
                "scalbn", "scalbln", "cbrt", "hypot", "erf", "erfc", "tgamma", "lgamma", "ceil", "floor", "fmod", "trunc",
                "round", "lround", "llround", "rint", "lrint", "llrint", "nearbyint", "remainder", "remquo", "copysign", "nan",
                "nextafter", "nexttoward", "fdim", "fmax", "fmin", "fabs", "abs", "fma", "max", "min");
        // 记录代码中有没有某些用户自定义的纯函数
        Map<String, List<String>> localFunctions = new HashMap<>();
        // pureFunctions comes from Arrays.asList, so it is fixed-size. Any entries
        // CxxCodeUtils.visitDeclaration puts into localFunctions become visible to later loop
        // checks in the same walk.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Both flags are needed: statements to find the loops, and declarations to feed
                // the shared map.
                shouldVisitStatements = true;
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                visitStatement(statement, pureFunctions, localFunctions);
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                CxxCodeUtils.visitDeclaration(declaration, pureFunctions, localFunctions);
                return PROCESS_CONTINUE;
            }
        });

        // Returns the defects gathered through saveDefectInstance for this file.
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, whose description every report
        // reuses.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_THIRD_EXPRESSION_LACK_SIDE_EFFECT;
            fixerInfo.description = "third clause of for statement lacks side effects.";
        }
        return fixerInfo;
    }
}
