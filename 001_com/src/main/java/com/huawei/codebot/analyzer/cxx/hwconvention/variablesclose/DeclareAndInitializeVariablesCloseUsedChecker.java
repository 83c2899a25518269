/*
 * Reports a local variable that is declared without an initializer on one line and then given a
 * value by plain assignment on the very next line. detectDefectsForFileModel keeps the file model
 * for column lookup and descends the tree until it reaches a function definition. For each
 * function, getAssignMap first records the left operand of each qualifying assignment by its
 * starting line and stores that map in currentAssignMap. getDecVarName then records uninitialized
 * declarators by their ending line. Finally assignAfterDec matches the two maps, line n against
 * line n+1. getDecVarName reads currentAssignMap, so the assignment pass must run first.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.variablesclose;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTRangeBasedForStatement;

public class DeclareAndInitializeVariablesCloseUsedChecker extends CxxGenericDefectFixer {
    private CxxFileModel cxxFileModel;

    /**
     * Assignments of the function currently being analysed. It is replaced for each function
     * definition before getDecVarName reads it.
     */
    private Map<Integer, String> currentAssignMap = new HashMap<>();

    public DeclareAndInitializeVariablesCloseUsedChecker() {
    }

    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.cxxFileModel = fileModel;
        visitExpression(fileModel.getAstTranlationUnit());
        return this.getCurrentFileDefectInstances();
    }

    private void visitExpression(IASTNode node) {
        // Once a function definition is reached, its whole subtree is handled by the three
        // collectors, and this recursion goes no deeper.
        if (node instanceof IASTFunctionDefinition) {
            // Both maps are keyed by line. A second assignment on the same line replaces the
            // first; of several declarations on one line, the one assigned on the next line is kept.
            Map<Integer, IASTName> decMap = new HashMap<>();
            Map<Integer, String> assignMap = new HashMap<>();
            this.getAssignMap(node, assignMap);
            this.currentAssignMap = assignMap;
            this.getDecVarName(node, decMap);
            this.assignAfterDec(decMap, assignMap);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                this.visitExpression(child);
            }
        }

    }

    private void assignAfterDec(Map<Integer, IASTName> decMap, Map<Integer, String> assignMap) {
        for (Map.Entry<Integer, IASTName> entry : decMap.entrySet()) {
            Integer lineNo = entry.getKey();
            int linNoAdd = lineNo + 1;
            if (assignMap.containsKey(linNoAdd)) {
                IASTName name = entry.getValue();
                // This is an exact text match between the declarator name and the recorded left
                // operand, so targets such as "p->x" or "arr[0]" never match a plain name.
                if (name.toString().equals(assignMap.get(linNoAdd))) {
                    int column = this.cxxFileModel.getColumnNumber(name.getFileLocation());
                    this.saveDefectInstance(lineNo, column, this.getFixerInfo().getDescription());
                }
            }
        }

    }

    /**
     * Climbs while the current node is not a statement and answers true if a range-based for is
     * met first. The declarator in "for (auto x : v)" has no initializer but is bound by the loop,
     * so it is excluded. A declaration inside the loop body stops at its own statement and gets
     * false.
     */
    private boolean isInRangeLoop(IASTNode node) {
        IASTNode parent = node.getParent();
        if (parent != null && !(node instanceof IASTStatement)) {
            if (parent instanceof ICPPASTRangeBasedForStatement) {
                return true;
            } else {
                return this.isInRangeLoop(parent);
            }
        } else {
            return false;
        }
    }

    /**
     * Recursion stops at the first declarator found, so declarators nested inside it are not
     * visited separately.
     */
    private void getDecVarName(IASTNode node, Map<Integer, IASTName> decMap) {
        if (node instanceof IASTDeclarator) {
            if (CxxCodeUtils.isMacroExpansion(node)) {
                return;
            }

            // Function declarators are skipped, which also keeps the function's own declarator and
            // its parameters out of the map.
            if (node instanceof IASTFunctionDeclarator) {
                return;
            }

            if (node instanceof IASTParameterDeclaration) {
                return;
            }
            if (node == null || node.getFileLocation() == null) {
                return;
            }
            IASTDeclarator declarator = (IASTDeclarator)node;
            IASTInitializer initializer = declarator.getInitializer();
            // Only declarators without an initializer count. A range-loop variable is excluded
            // even though it has none.
            if (initializer == null && !this.isInRangeLoop(declarator)) {
                int endLine = node.getFileLocation().getEndingLineNumber();
                if (!decMap.containsKey(endLine)
                        || declarator.getName().toString().equals(this.currentAssignMap.get(endLine + 1))) {
                    decMap.put(endLine, declarator.getName());
                }
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                this.getDecVarName(child, decMap);
            }
        }

    }

    private void getAssignMap(IASTNode node, Map<Integer, String> assignMap) {
        if (node instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression)node;
            int op = binaryExpression.getOperator();
            // 17 is the plain assignment operator
            if (op != 17) {
                return;
            }

            // The grandparent is the node above the enclosing statement. For "if (c) x = 1;" or a
            // for-loop initializer "i = 0", the expression statement sits directly in the control
            // statement, and the assignment is ignored.
            IASTNode grandNode = node.getParent().getParent();
            if (this.isLoopExpr(grandNode)) {
                return;
            }

            // Keyed by starting line. A later assignment on the same line overwrites an earlier
            // one.
            assignMap.put(node.getFileLocation().getStartingLineNumber(), binaryExpression.getOperand1().toString());
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                this.getAssignMap(child, assignMap);
            }
        }

    }

    /**
     * True for if, for, do, while and switch statements.
     */
    private boolean isLoopExpr(IASTNode grandNode) {
        return grandNode instanceof IASTIfStatement || grandNode instanceof IASTForStatement || grandNode instanceof IASTDoStatement || grandNode instanceof IASTWhileStatement || grandNode instanceof IASTSwitchStatement;
    }

    /**
     * Built once and cached. The description is the message for every defect.
     */
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_DECLARE_AND_INITIALIZE_VARIABLES_CLOSE_USED_CHECKER;
            info.description = "Declare and initialize variables only when they are used.";
            this.fixerInfo = info;
        }

        return this.fixerInfo;
    }
}
