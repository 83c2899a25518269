/*
 * Reports C/C++ switch case sections whose last statement can let control fall into the next label
 * without an explanatory comment. detectDefectsForFileModel calls create, which resets the
 * per-file state, indexes every comment by its starting line and then walks all statements.
 * visitStatement splits each switch with a braced body into label-to-label sections, and checkCase
 * judges each section. A section passes when it ends in break, return, goto, continue or throw,
 * ends in an if whose both branches return, or has a comment starting on one of its lines.
 * Otherwise the line of its label is reported once through saveViolationItem.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.switchcasewithbreak;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class SwitchCaseWithBreakVisitor extends CxxGenericDefectFixer {

    /**
     * Comments of the current file keyed by the line they start on; with two comments on one line
     * the later one replaces the earlier, which is enough since hasCommentInCase only tests keys.
     */
    private Map<Integer, IASTComment> comments = new HashMap<>();

    /**
     * Lines already reported for the current file, so saveViolationItem records a defect with the
     * rule description at most once per label line.
     */
    private Set<Integer> errorLines = new HashSet<>();

    private void create(CxxFileModel fileModel) {
        // Both collections are fields reused across files, so they are emptied before each file is
        // scanned.
        comments.clear();
        errorLines.clear();
        for (IASTComment comment : fileModel.getAstTranlationUnit()
                .getComments()) {
            this.comments.put(comment.getFileLocation().getStartingLineNumber(), comment);
        }
        fileModel.getAstTranlationUnit()
                .accept(new ASTVisitor() {

                    {
                        shouldVisitStatements = true;
                    }

                    @Override
                    public int visit(IASTStatement statement) {
                        // Returning PROCESS_CONTINUE keeps descending into children, so switches
                        // nested inside cases are checked as well.
                        visitStatement(statement);
                        return PROCESS_CONTINUE;
                    }

                });

    }

    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(line, defectMsg);
        }
    }

    private void visitStatement(IASTStatement s) {
        if (!(s instanceof IASTSwitchStatement)) {
            return;
        }
        // A switch without braces has no list of labeled sections to compare, so it is skipped.
        if (!(((IASTSwitchStatement)s).getBody() instanceof IASTCompoundStatement)) {
            return;
        }
        IASTCompoundStatement ss = (IASTCompoundStatement)((IASTSwitchStatement)s).getBody();
        if (ss == null) {
            return;
        }
        // In the parse tree case and default labels are siblings of the statements they guard, so
        // a section is the run of children from one label up to the next label.
        IASTStatement[] children = ss.getStatements();
        int caseStartIndex = -1;
        for (int i = 0; i < children.length; i++) {
            IASTStatement child = children[i];
            // Each label closes the section opened by the previous one; the children after the
            // last label are never handed to checkCase. For children case 1, a(), case 2, b() the
            // only call is checkCase(children, 0, 2).
            if (child instanceof IASTCaseStatement || child instanceof IASTDefaultStatement) {
                if (caseStartIndex < 0) {
                    caseStartIndex = i;
                }
                else {
                    int caseEndIndex = i;
                    checkCase(children, caseStartIndex, caseEndIndex);
                    caseStartIndex = caseEndIndex;
                }
            }
        }
    }

    private void checkCase(IASTStatement[] children, int caseStartIndex, int caseEndIndex) {
        // A label directly followed by another label, as in case 1: case 2:, shares the code that
        // follows and is not treated as a fall-through.
        if (caseStartIndex == caseEndIndex - 1) {
            return;
        }
        IASTStatement lastNode = children[caseEndIndex - 1];
        boolean isEmpty = false;
        // A trailing block is unwrapped to its last statement, repeatedly for nested blocks, so
        // that case 1: { a(); break; } counts as ending in break.
        while (lastNode instanceof IASTCompoundStatement) {
            IASTCompoundStatement compoundStatement = (IASTCompoundStatement)lastNode;
            IASTStatement[] statements = compoundStatement.getStatements();
            if (statements.length > 0) {
                lastNode = statements[statements.length - 1];
            }
            else {
                // An empty trailing block leaves nothing to inspect and the section is not
                // reported.
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            return;
        }
        if (lastNode instanceof IASTBreakStatement || lastNode instanceof IASTReturnStatement
                || lastNode instanceof IASTGotoStatement || lastNode instanceof IASTContinueStatement) {
            return;
        }

        if (isAThrowStatement(lastNode)) {
            return;
        }

        // Only an if is examined further; getNodeReturnLable is true just when both of its
        // branches end by returning.
        if (lastNode instanceof IASTIfStatement) {
            if (getNodeReturnLable(lastNode)) {
                return;
            }
        }

        int startLine = children[caseStartIndex].getFileLocation().getStartingLineNumber();
        int endLine = children[caseEndIndex].getFileLocation().getStartingLineNumber() - 1;
        if (hasCommentInCase(startLine, endLine)) {
            return;
        }
        saveViolationItem(startLine);
    }

    private boolean hasCommentInCase(int startLine, int endLine) {
        for (int i = startLine; i <= endLine; i++) {
            if (this.comments.containsKey(i)) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the node ends the case by returning: if statements are checked
    // branch by branch, compound statements must contain a return statement.
    private boolean getNodeReturnLable(IASTNode node) {
        if (node instanceof IASTIfStatement) {
            return getIfNodeInfo(node);
        }
        else {
            return getOtherNodeInfo(node);
        }
    }

    /**
     * Accepts a return itself, or a block holding a return anywhere among its direct statements;
     * break or throw inside a branch do not count here.
     */
    private boolean getOtherNodeInfo(IASTNode node) {
        if (node instanceof IASTReturnStatement) {
            return true;
        }
        if (node instanceof IASTCompoundStatement) {
            IASTCompoundStatement compoundSta = (IASTCompoundStatement)node;
            IASTStatement[] states = compoundSta.getStatements();
            for (IASTStatement state : states) {
                if (state instanceof IASTReturnStatement) {
                    return true;
                }
            }
        }
        return false;
    }

    // Both the then and the else branch must return; without an else branch the case can fall through.
    private boolean getIfNodeInfo(IASTNode node) {
        IASTIfStatement ifSta = (IASTIfStatement)node;
        boolean thenResult = false;
        boolean elseResult = false;
        IASTStatement thenClause = ifSta.getThenClause();
        IASTStatement elseClause = ifSta.getElseClause();
        if (thenClause != null) {
            thenResult = getNodeReturnLable(thenClause);
        }
        if (elseClause != null) {
            elseResult = getNodeReturnLable(elseClause);
            if (thenResult && elseResult) {
                return true;
            }
            else {
                return false;
            }
        }

        return false;

    }

    /*
     * throw x is an expression statement whose expression is a unary expression.
     * this function is to find if a statement is a throw statement.
     */
    private boolean isAThrowStatement(IASTStatement statement) {
        if (statement instanceof IASTExpressionStatement) {
            IASTExpressionStatement expressionStatement = (IASTExpressionStatement)statement;
            if (expressionStatement.getExpression() instanceof IASTUnaryExpression) {
                final IASTUnaryExpression unaryExpression = (IASTUnaryExpression)expressionStatement.getExpression();
                int operator = unaryExpression.getOperator();
                if (operator == IASTUnaryExpression.op_throw) {
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // create fills the inherited list of defects for the current file, which is then returned.
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built once and cached in the inherited field; its description is the
        // message of every defect this class saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();

            info.type = DefectFixerType4C.C_RULE_ID_SWITCH_CASE_WITH_BREAK;
            info.description = "control flow falls through to next case without a comment";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
