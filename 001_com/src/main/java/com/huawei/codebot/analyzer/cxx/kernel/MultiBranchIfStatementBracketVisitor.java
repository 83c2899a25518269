/*
 * Reports if statements that have an else branch and whose braced and unbraced branches are equal
 * in number. detectDefectsForFileModel clears the reported-line set, then create walks every
 * statement and check inspects only if statements. For each child after the condition, check tests
 * whether its raw source text contains '{'. A match is recorded once per starting line through
 * saveViolationItem with the fixed rule description.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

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
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description if、else/else if的多分支语句，若任一分支有多条语句，则所有分支要加大括号
 */
public class MultiBranchIfStatementBracketVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(MultiBranchIfStatementBracketVisitor.class);
    /**
     * Lines already reported in the current file; cleared at the start of
     * detectDefectsForFileModel.
     */
    private Set<Integer> errorLines = new HashSet<>();

    private void create(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                this.shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                MultiBranchIfStatementBracketVisitor.this.check(statement);
                // Continuing descends into branches, so an else-if, being an if nested as the else
                // child, is checked again as its own statement.
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = this.getFixerInfo().getDescription();
            this.saveDefectInstance(line, defectMsg);
        }

    }

    private void check(IASTStatement statement) {
        if (!(statement instanceof IASTIfStatement)) {
            return;
        }

        IASTNode[] childStatement = statement.getChildren();
        // 子节点数量不少于3时说明存在else分支
        // if/else-if条件语句中存在大括号的数量和不存在大括号的数量相同，才需要加告警
        if (childStatement.length >= 3) {
            int bracketcnt = 0;
            int noBracketcnt = 0;
            // Starting at 1 skips the condition, leaving the two branches: 'if (a) { x(); y(); }
            // else z();' gives 1 and 1 and is reported, while two braced or two unbraced branches
            // give 2 to 0 and pass. Braces anywhere in the text count, so an else child that is an
            // if with a braced body counts as braced.
            for (int i = 1; i < childStatement.length; i++) {
                if (childStatement[i].getRawSignature().contains("{")) {
                    ++bracketcnt;
                } else {
                    ++noBracketcnt;
                }
            }
            if (bracketcnt == noBracketcnt) {
                // Reported on the line where the if starts.
                this.saveViolationItem(statement.getFileLocation().getStartingLineNumber());
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        errorLines.clear();
        this.create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MULTI_BRANCH_IFSTATEMENT_BRACKET_STYLE;
            info.description = "kernel规范12:if、else/elseif的多分支语句，若任一分支有多条语句，则所有分支要加大括号";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
