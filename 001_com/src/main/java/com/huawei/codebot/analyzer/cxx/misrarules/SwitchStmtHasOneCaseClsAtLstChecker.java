/*
 * Reports structural defects in switch statements of a C/C++ translation unit. checkAllSwitchStmt
 * visits every AST node and hands each switch that has a compound body to checkSwitchStmt.
 * splitAllCaseNodes turns that body into one group per case/default label, holding the statements
 * that follow the label. checkDefaultNode and then checkCaseNodes examine those groups for a
 * missing or empty default, a missing break and case labels nested inside another case's
 * statements. Each defect is stored with saveDefectInstance and returned as the current file's
 * defect list.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchStmtHasOneCaseClsAtLstChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(SwitchStmtHasOneCaseClsAtLstChecker.class);

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_SWITCH_STMT_HAS_ONE_CASE_CLAUSE_AT_LEAST;
            fixerInfo.description = "Every switch statement shall have at least one case clause.";
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        checkAllSwitchStmt(fileModel);
        logger.info(String.format(Locale.ROOT, "Current file defects: 【%d】.", getCurrentFileDefectInstances().size()));
        return getCurrentFileDefectInstances();
    }

    private void checkAllSwitchStmt(CxxFileModel fileModel) {
        // Uses an explicit stack rather than recursion, so deeply nested code cannot overflow the
        // call stack. Children are pushed in order and popped in reverse, which only changes the
        // order in which defects are recorded.
        Stack<IASTNode> nodeStack = new Stack<>();
        IASTNode root = fileModel.getAstTranlationUnit();
        nodeStack.push(root);
        while (!nodeStack.isEmpty()) {
            IASTNode curNode = nodeStack.pop();
            if (curNode instanceof IASTSwitchStatement) {
                checkSwitchStmt((IASTSwitchStatement) curNode);
            }
            // The walk also continues into the switch's own children, so a switch nested in
            // another switch is checked as well.
            for (IASTNode child : curNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    private void checkSwitchStmt(IASTSwitchStatement switchStmt) {
        // A switch whose body is a single statement rather than a braced block has no compound
        // child and is skipped without any report.
        Optional<IASTNode> compoundStmtOpt =
                Arrays.asList(switchStmt.getChildren()).stream().filter(child -> child instanceof IASTCompoundStatement)
                        .findAny();
        if (!compoundStmtOpt.isPresent()) {
            return;
        }
        List<CaseDefaultNodeStructure> allCaseDefaultNodes = splitAllCaseNodes(compoundStmtOpt.get(), switchStmt);
        // An empty list means the body had no label at all, and splitAllCaseNodes has already
        // reported that.
        if (allCaseDefaultNodes.isEmpty()) {
            return;
        }
        // checkDefaultNode reports a missing default at the switch's own line.
        checkDefaultNode(allCaseDefaultNodes, switchStmt);
        checkCaseNodes(allCaseDefaultNodes);
    }

    private void checkCaseNodes(List<CaseDefaultNodeStructure> allCaseDefaultNodes) {
        for (CaseDefaultNodeStructure caseNodeStrut : allCaseDefaultNodes) {
            // Default groups are left to checkDefaultNode.
            if (!(caseNodeStrut.getCaseOrDefaultNode() instanceof IASTCaseStatement)) {
                continue;
            }
            // An empty case body is a fall-through into the next label. bodyisEmpty reports
            // nothing for "Case", so only a non-empty case must contain a break.
            if (!bodyisEmpty(caseNodeStrut, "Case")) {
                checkBreak(caseNodeStrut, "case");
            }
            // Runs even for an empty body, where the loop finds nothing.
            checkIllegalCaseInCaseBody(caseNodeStrut);
        }
    }

    private void checkIllegalCaseInCaseBody(CaseDefaultNodeStructure caseNodeStrut) {
        // Each body statement is searched with all of its descendants, so a label inside a nested
        // block, if or loop is found.
        for (IASTNode node : caseNodeStrut.getBodyNodes()) {
            Stack<IASTNode> nodeStack = new Stack<>();
            nodeStack.push(node);
            while (!nodeStack.isEmpty()) {
                IASTNode curNode = nodeStack.pop();
                // Skipping parentless nodes keeps the getParent().getParent() call in isCaseInBody
                // from dereferencing null.
                if (curNode.getParent() == null) {
                    continue;
                }
                if (isCaseInBody(curNode)) {
                    String defectMsg = "Can not have another case-clause in the case.";
                    saveDefectInstance(curNode.getFileLocation().getStartingLineNumber(), defectMsg);
                }
                for (IASTNode child : curNode.getChildren()) {
                    nodeStack.push(child);
                }
            }
        }
    }

    private boolean isCaseInBody(IASTNode curNode) {
        // A label whose grandparent is a switch sits directly in some switch's compound body,
        // possibly a nested switch, and is allowed. In "case 1: { case 2: ; }" the grandparent of
        // case 2 is the outer compound body, so it is reported.
        return curNode instanceof IASTCaseStatement && !(curNode.getParent().getParent() instanceof IASTSwitchStatement);
    }

    private void checkDefaultNode(List<CaseDefaultNodeStructure> allCaseDefaultNodes, IASTSwitchStatement switchStmt) {
        // Only the first default group found is examined.
        Optional<CaseDefaultNodeStructure> defaultNodeStrutOpt =
                allCaseDefaultNodes.stream().filter(nodeStruct -> nodeStruct.getCaseOrDefaultNode() instanceof IASTDefaultStatement)
                        .findFirst();
        if (!defaultNodeStrutOpt.isPresent()) {
            String defectMsg = "Default clause is required in switch-case statement.";
            saveDefectInstance(switchStmt.getFileLocation().getStartingLineNumber(), defectMsg);
            return;
        }
        // An empty default is already reported by bodyisEmpty, so the break check runs only on a
        // default that has statements.
        if (!bodyisEmpty(defaultNodeStrutOpt.get(), "Default")) {
            checkBreak(defaultNodeStrutOpt.get(), "default");
        }
    }

    /**
     * Returns whether the group has no statements. It records a defect only when type equals
     * "default" ignoring case, and the message keeps the caller's spelling, giving "Default clause
     * should not be empty.".
     */
    private boolean bodyisEmpty(CaseDefaultNodeStructure nodeStrut, String type) {
        if (nodeStrut.getBodyNodes().isEmpty()) {
            if (type.equalsIgnoreCase("default")) {
                String defectMsg = String.format(Locale.ROOT, "%s clause should not be empty.", type);
                saveDefectInstance(nodeStrut.getCaseOrDefaultNode().getFileLocation().getStartingLineNumber(),
                        defectMsg);
            }
            return true;
        }
        return false;
    }

    private void checkBreak(CaseDefaultNodeStructure nodeStrut, String type) {
        // Only the group's top-level statements count, so a break placed inside a nested block or
        // an if does not satisfy this check.
        boolean hasBreakNode = nodeStrut.getBodyNodes().stream().anyMatch(node -> (node instanceof IASTBreakStatement));
        if (!hasBreakNode) {
            String defectMsg = String.format(Locale.ROOT, "Break is required when the %s-block is not empty.", type);
            saveDefectInstance(nodeStrut.getCaseOrDefaultNode().getFileLocation().getStartingLineNumber(),
                    defectMsg);
        }
    }

    // Groups the switch body into case/default labels, each with the statements that follow it.
    private List<CaseDefaultNodeStructure> splitAllCaseNodes(IASTNode compoundStmt, IASTSwitchStatement switchStmt) {
        // preCaseNode and preCaseDefaultBody hold the group that is still open. A group is closed
        // when the next label arrives, and the last one is closed after the loop. For example, "x
        // = 0; case 1: a(); break; default: b();" reports x = 0 and yields (case 1, [a(), break])
        // and (default, [b()]).
        List<CaseDefaultNodeStructure> allCaseDefaultNodes = new ArrayList<>();
        List<IASTNode> compoundStmtChilds = Arrays.asList(compoundStmt.getChildren());
        IASTNode preCaseNode = null;
        List<IASTNode> preCaseDefaultBody = null;
        int caseDefaultCnt = 0;
        for (int i = 0; i < compoundStmtChilds.size(); i++) {
            IASTNode child = compoundStmtChilds.get(i);
            if (!(child instanceof IASTCaseStatement) && !(child instanceof IASTDefaultStatement)) {
                // Statements before the first label are reported and are not added to any group.
                if (caseDefaultCnt == 0) {
                    String defectMsg = "Should not have declaration before the 1st case clause.";
                    saveDefectInstance(child.getFileLocation().getStartingLineNumber(), defectMsg);
                } else {
                    if (preCaseDefaultBody == null) {
                        preCaseDefaultBody = new ArrayList<>();
                    }
                    preCaseDefaultBody.add(child);
                }
                continue;
            }
            caseDefaultCnt++;
            // In "case 1: case 2: f();" the second label closes case 1 with an empty body, so case
            // 1 is treated as a fall-through.
            if (caseDefaultCnt > 1) {
                allCaseDefaultNodes.add(new CaseDefaultNodeStructure(preCaseNode, preCaseDefaultBody));
                preCaseNode = child;
                preCaseDefaultBody = new ArrayList<>();
            } else {
                preCaseNode = child;
                preCaseDefaultBody = new ArrayList<>();
            }
        }
        // A body with no label is reported at the switch line, and the empty list makes
        // checkSwitchStmt stop.
        if (caseDefaultCnt == 0) {
            String defectMsg = "Must have one case clause in switch block at least.";
            saveDefectInstance(switchStmt.getFileLocation().getStartingLineNumber(), defectMsg);
        } else {
            allCaseDefaultNodes.add(new CaseDefaultNodeStructure(preCaseNode, preCaseDefaultBody));
        }
        return allCaseDefaultNodes;
    }

    /**
     * Pairs one case or default label node with the statements that follow it up to the next
     * label. The list passed in is kept as given.
     */
    class CaseDefaultNodeStructure {
        private IASTNode caseOrDefaultNode;

        private List<IASTNode> bodyNodes;

        public CaseDefaultNodeStructure(IASTNode caseOrDefaultNode, List<IASTNode> bodyNodes) {
            this.caseOrDefaultNode = caseOrDefaultNode;
            this.bodyNodes = bodyNodes;
        }

        public List<IASTNode> getBodyNodes() {
            return bodyNodes;
        }

        public IASTNode getCaseOrDefaultNode() {
            return caseOrDefaultNode;
        }
    }
}
