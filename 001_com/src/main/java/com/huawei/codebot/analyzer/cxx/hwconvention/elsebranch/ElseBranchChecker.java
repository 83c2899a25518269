package com.huawei.codebot.analyzer.cxx.hwconvention.elsebranch;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

/**
 * if分支检测
 *
 */
public class ElseBranchChecker extends CxxGenericDefectFixer {

    private void check(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag CDT never calls visit(IASTStatement), so no if statement would
                // be checked.
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement stat) {
                if (stat instanceof IASTIfStatement) {
                    checkVisit((IASTIfStatement) stat);
                }
                // Continuing into children lets each if in an else-if chain be visited and checked
                // on its own.
                return PROCESS_CONTINUE;
            }
        });

    }

    /**
     * Only an if that is the else clause of another if is examined, so a lone if with no else is
     * never reported. The line reported is that of the last, else-less if in the chain.
     */
    private void checkVisit(IASTIfStatement ifCondition) {
        IASTNode parent = ifCondition.getParent();
        IASTStatement elseStat = ifCondition.getElseClause();
        // an if that is the else clause of another if, without its own else, ends the chain without an else
        if (elseStat == null && parent instanceof IASTIfStatement
                && ((IASTIfStatement) parent).getElseClause() == ifCondition) {
            String defectMsg = this.getFixerInfo().getDescription();
            saveDefectInstance(ifCondition.getFileLocation().getStartingLineNumber(), defectMsg);
        }
    }


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ELSE_BRANCH_CHECKER;
            info.description = "All if ... else if ... structures should end with an else statement.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
