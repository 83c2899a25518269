/*
 * Reports case and default labels that sit inside a loop body within a switch. In switch (x) {
 * case 1: for (;;) { case 2: ... } }, case 2 is flagged. The statement visitor hands every
 * statement to visitStatement, which acts only on switches with a braced body. Each loop found
 * directly in that body goes to checkLoop, and checkLoop and checkBodyStatements call each other
 * to descend through nested loops. Defects are saved at the starting line of the offending label.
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
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

public class CaseDefaultInLoopVisitor extends CxxGenericDefectFixer {

    /**
     * Only direct children of a braced switch body are examined, and a switch whose body is a
     * single statement is ignored. Case labels are siblings of the statements they precede, so a
     * loop written after case 1: is still a direct child and gets checked. Loops inside an inner
     * plain block are not reached from here.
     */
    private void visitStatement(IASTStatement statement) {
        if (!(statement instanceof IASTSwitchStatement)) {
            return;
        }

        IASTStatement innerStatement = ((IASTSwitchStatement) statement).getBody();
        if (!(innerStatement instanceof IASTCompoundStatement)) {
            return;
        }

        IASTStatement[] bodyStatements = ((IASTCompoundStatement) innerStatement).getStatements();
        for (IASTStatement bodyStatement : bodyStatements) {
            if (bodyStatement instanceof IASTForStatement
                    || bodyStatement instanceof IASTWhileStatement
                    || bodyStatement instanceof IASTDoStatement) {
                checkLoop(bodyStatement);
            } else if (bodyStatement instanceof IASTIfStatement) {
                // A top-level if is not looked into, as in a loop body, and the scan goes on to the
                // statements that follow it in the same switch.
                continue;
            }
        }
    }

    /**
     * Looks at the body of a for, while or do loop. A braced body is scanned statement by
     * statement, and a body that is itself a case or default label is reported directly. Any other
     * single-statement body, an if included, adds nothing.
     */
    private void checkLoop(IASTStatement statement) {
        if (statement instanceof IASTForStatement) {
            IASTStatement innerStatement = ((IASTForStatement) statement).getBody();
            if (innerStatement instanceof IASTCompoundStatement) {
                IASTStatement[] bodyStatements = ((IASTCompoundStatement) innerStatement).getStatements();
                checkBodyStatements(bodyStatements);
            } else if (innerStatement instanceof IASTCaseStatement
                    || innerStatement instanceof IASTDefaultStatement) {
                saveDefectInstance(innerStatement.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().getDescription());
            } else if (innerStatement instanceof IASTIfStatement) {
                return;
            }
        } else if (statement instanceof IASTWhileStatement) {
            IASTStatement innerStatement = ((IASTWhileStatement) statement).getBody();
            if (innerStatement instanceof IASTCompoundStatement) {
                IASTStatement[] bodyStatements = ((IASTCompoundStatement) innerStatement).getStatements();
                checkBodyStatements(bodyStatements);
            } else if (innerStatement instanceof IASTCaseStatement
                    || innerStatement instanceof IASTDefaultStatement) {
                saveDefectInstance(innerStatement.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().getDescription());
            } else if (innerStatement instanceof IASTIfStatement) {
                return;
            }
        } else if (statement instanceof IASTDoStatement) {
            IASTStatement innerStatement = ((IASTDoStatement) statement).getBody();
            if (innerStatement instanceof IASTCompoundStatement) {
                IASTStatement[] bodyStatements = ((IASTCompoundStatement) innerStatement).getStatements();
                checkBodyStatements(bodyStatements);
            } else if (innerStatement instanceof IASTCaseStatement
                    || innerStatement instanceof IASTDefaultStatement) {
                saveDefectInstance(innerStatement.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().getDescription());
            } else if (innerStatement instanceof IASTIfStatement) {
                return;
            }
        }
    }

    /**
     * Scans one loop body. Labels at its top level are reported, an if is passed over without
     * looking inside, and a nested loop is checked recursively through checkLoop. Anything else is
     * not entered, including a plain block or a nested switch. The visitor reaches a nested switch
     * separately, and reports its labels only if they sit in a loop of that inner switch.
     */
    private void checkBodyStatements(IASTStatement[] bodyStatements) {
        for (IASTStatement bodyStatement : bodyStatements) {
            if (bodyStatement instanceof IASTCaseStatement
                    || bodyStatement instanceof IASTDefaultStatement) {
                saveDefectInstance(bodyStatement.getFileLocation().getStartingLineNumber(),
                        getFixerInfo().getDescription());
            } else if (bodyStatement instanceof IASTIfStatement) {
                continue;
            } else if (bodyStatement instanceof IASTForStatement
                    || bodyStatement instanceof IASTWhileStatement
                    || bodyStatement instanceof IASTDoStatement) {
                checkLoop(bodyStatement);
            }
        }
    }

    private void checkIfStatement(IASTIfStatement ifStatement) {
        IASTStatement thenStatement = ifStatement.getThenClause();
        IASTStatement elseStatement = ifStatement.getElseClause();
        if (thenStatement instanceof IASTIfStatement) {
            checkIfStatement((IASTIfStatement) thenStatement);
        } else if (thenStatement instanceof IASTCompoundStatement) {
            IASTStatement[] bodyStatements = ((IASTCompoundStatement) thenStatement).getStatements();
            checkBodyStatements(bodyStatements);
        } else if (thenStatement instanceof IASTCaseStatement
                || thenStatement instanceof IASTDefaultStatement) {
            saveDefectInstance(thenStatement.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }

        if (elseStatement instanceof IASTSwitchStatement) {
            return;
        } else if (elseStatement instanceof IASTIfStatement) {
            checkIfStatement((IASTIfStatement) elseStatement);
        } else if (elseStatement instanceof IASTCompoundStatement) {
            IASTStatement[] bodyStatements = ((IASTCompoundStatement) elseStatement).getStatements();
            checkBodyStatements(bodyStatements);
        } else if (elseStatement instanceof IASTCaseStatement
                || elseStatement instanceof IASTDefaultStatement) {
            saveDefectInstance(elseStatement.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }
    }


    /**
     * CDT's ASTVisitor calls visit(IASTStatement) only when shouldVisitStatements is set, so the
     * instance initializer is required. Returning super.visit keeps the traversal going into
     * children, so every nested switch, inside loops or other switches, is checked on its own.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                visitStatement(statement);
                return super.visit(statement);
            }
        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first use and cached in fixerInfo; the same description is attached to
        // every defect saved above.
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CASE_DEFAULT_IN_LOOP;
            info.description = "case/default within loop; may have been misplaced.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
