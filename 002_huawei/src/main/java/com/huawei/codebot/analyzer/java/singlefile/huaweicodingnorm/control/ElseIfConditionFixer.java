/*
 * Reports an if/else-if chain whose last else-if has no final else. Each if statement met in the
 * tree walk is passed to checkElse, which acts only at the head of a chain. It uses getLastBranch
 * to find where the chain ends, and the defect is placed at the start of the trailing else-if.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Statement;

public class ElseIfConditionFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(
            new ASTVisitor() {
                @Override
                public boolean visit(IfStatement node) {
                    checkElse(compilationUnit, node);
                    return super.visit(node);
                }
            }
        );

        return getCurrentFileDefectInstances();
    }

    /**
     * Statement after else-if clauses must be else.
     * */
    private void checkElse(CompilationUnit compilationUnit, IfStatement node) {
        Statement statement = node.getElseStatement();

        // Passes only an if whose else is another if and whose own parent is not an IfStatement.
        // Every else-if link has an IfStatement parent, so each chain is checked once, from its
        // head; this also skips an unbraced if used as another if's then-branch.
        if (!(statement instanceof IfStatement && !(statement.getParent().getParent() instanceof IfStatement))) {
            return;
        }

        ASTNode lastBranch = getLastBranch(node);
        // A final plain else ends the walk on a non-if statement, so nothing is reported. For
        // example, if (a) {} else if (b) {} yields the if (b) node and is reported, while adding
        // else {} yields a Block and is not.
        if (lastBranch instanceof IfStatement) {
            int bugLineNum = compilationUnit.getLineNumber(lastBranch.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(lastBranch.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            defectInstance.setMessage("Missing else branch after last else-if branch");
            saveDefectInstance(defectInstance);
        }
    }

    /**
     * get last branch after all else-if branch.
     * */
    private ASTNode getLastBranch(IfStatement node) {
        Statement lastStatement = node.getElseStatement();
        IfStatement ifStatement;

        // Follows the else chain link by link until it meets a statement that is not an if, or an
        // if that has no else.
        while (lastStatement != null) {
            if (!(lastStatement instanceof IfStatement)) {
                return lastStatement;
            } else {
                ifStatement = (IfStatement)lastStatement;
                if (ifStatement.getElseStatement() == null) {
                    return ifStatement;
                }
            }
            lastStatement = ifStatement.getElseStatement();
        }

        return node;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();

            newInfo.type = DefectFixerType4Java.ELSE_IF_CONDITION;
            newInfo.description = DefectFixerType4Java.ELSE_IF_CONDITION.getDescription();

            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
