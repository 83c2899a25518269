/*
 * Reports for loops whose iteration expression changes a variable that does not appear among the
 * condition's variables. The visitor hands every statement to visit, and for statements go to
 * visitForStatement. That method gives up when the condition or iteration part is missing or
 * contains a macro expansion. Otherwise it compares the names from
 * PclintUtils.getConditionVariable with the single name from PclintUtils.getIterationVariable. For
 * example, if these yield [j, n] and i for "for (i = 0; j < n; i++)", then i is missing from the
 * list and a defect is reported at the condition's line.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

/**
 * for语句的条件变量与迭代变量不一致
 */
public class ForConditionIncrementInconsistentVisitor extends CxxGenericDefectFixer {

    private void visitForStatement(IASTForStatement statement) {
        IASTExpression condition = statement.getConditionExpression();
        IASTExpression iteration = statement.getIterationExpression();
        // A loop such as "for (;;)" has no condition or iteration expression and is skipped
        // without a report.
        if (condition == null || iteration == null
                || condition instanceof IASTNullStatement
                || iteration instanceof IASTNullStatement) return;
        // Loops with a macro expansion in the condition are left unchecked; the iteration part
        // gets the same test further down.
        if (CxxCodeUtils.existMacroExpansion(condition)) return;
        List<String> conditionVariables = PclintUtils.getConditionVariable(condition);
        // With no condition variables there is nothing to compare against, so no report is made.
        if (conditionVariables.size() == 0) return;
        if (CxxCodeUtils.existMacroExpansion(iteration)) return;
        String iterationVariable = PclintUtils.getIterationVariable(iteration);
        // A null result means no single iteration variable was found, and the loop is skipped.
        if (iterationVariable == null) return;
        // 条件变量集合中不存在迭代变量
        if (!conditionVariables.contains(iterationVariable)) {
            saveDefectInstance(condition.getFileLocation().getStartingLineNumber(),
                    "condition statement has no variable '" + iterationVariable + "'");
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                // PROCESS_CONTINUE lets the visitor descend into loop bodies, so nested for loops
                // are each checked separately.
                if (statement instanceof IASTForStatement) {
                    visitForStatement((IASTForStatement) statement);
                }
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FOR_CONDITION_INCREMENT_INCONSISTENT;
            info.description = "for statement condition variable is inconsistent with modification variable.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
