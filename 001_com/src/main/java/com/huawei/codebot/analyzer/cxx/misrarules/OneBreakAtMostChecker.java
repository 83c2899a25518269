/*
 * Enforces that each loop has at most one break that terminates it. analyzeLoopStatement walks the
 * whole AST recursively and starts checkBreakInLoop with a count of zero at every for, while, do
 * or range-based for statement. checkBreakInLoop threads the running count through the loop body
 * in child order and reports every break after the first. Nested loops restart at zero, and switch
 * bodies are handed back to analyzeLoopStatement, so a break that leaves a switch is not counted
 * against the enclosing loop.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTRangeBasedForStatement;

public class OneBreakAtMostChecker extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        analyzeLoopStatement(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    private void analyzeLoopStatement(IASTNode node) {
        // Counting starts at the loop node itself, which is not a break, so the count covers only
        // what lies beneath it.
        if (isLoopStatement(node)) {
            int count = 0;
            checkBreakInLoop(node, count);
        }

        IASTNode[] childs = node.getChildren();
        // Leaf nodes end the recursion here.
        if (childs == null || childs.length <= 0) {
            return;
        }

        for (IASTNode child : childs) {
            analyzeLoopStatement(child);
        }

    }

    private int checkBreakInLoop(IASTNode node, int breakCount) {
        int currentBreakCount = breakCount;
        // The && short-circuits, so only break nodes advance the count; with three breaks in one
        // loop the counts go 1, 2, 3, and the second and third breaks are reported.
        if (node instanceof IASTBreakStatement && ++currentBreakCount > 1) {
            int defectLine = node.getFileLocation().getStartingLineNumber();
            String msgstr = "For any iteration statement there shall be at most one break statement used for loop termination.";
            saveDefectInstance(defectLine, msgstr);
        }
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            // nested loops count their own breaks
            if (isLoopStatement(child)) {
                // The inner loop's result is discarded, so its breaks never add to this loop's
                // count.
                checkBreakInLoop(child, 0);
            } else if (child instanceof IASTSwitchStatement) {
                // A break inside a switch leaves the switch, not the loop, so it is not counted
                // here; loops nested in the switch are still found through analyzeLoopStatement.
                analyzeLoopStatement(child);
            } else {
                // The returned count carries on to the next sibling, so breaks in separate
                // branches add up: one in the then branch and one in the else branch give a count
                // of 2, and the second is reported.
                currentBreakCount = checkBreakInLoop(child, currentBreakCount);
            }
        }

        return currentBreakCount;
    }

    /**
     * Covers the four iteration statement kinds in the CDT AST; the range-based form exists only
     * in C++.
     */
    private boolean isLoopStatement(IASTNode node) {
        if (node instanceof IASTForStatement || node instanceof IASTWhileStatement ||
                node instanceof IASTDoStatement || node instanceof ICPPASTRangeBasedForStatement) {
            return true;
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_ONE_BREAK_AT_MOST_IN_LOOP;
            fixerInfo.description = "For any iteration statement there shall be at most one break statement used for " +
                    "loop termination.";
        }
        return fixerInfo;
    }
}
