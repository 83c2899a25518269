/*
 * Reports every break, continue, return and throw statement found inside a finally block. The
 * outer visitor finds each try statement and hands its finally block, if any, to a second visitor
 * that records a defect at each such statement. That second visitor does not descend into the
 * finally block of a nested try, because the outer visitor reaches that try itself; this keeps a
 * statement from being reported twice.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * finally块不要使用return', 'break', 'continue', 'throw'
 */
public class FinallyFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TryStatement node) {
                Block finallyBlock = node.getFinally();
                //检测finallyBlock下 的BreakStatement, ContinueStatement, ReturnStatement, ThrowStatement节点
                checkFinally(compilationUnit, finallyBlock);
                // The outer traversal continues into each try's children, so nested try statements
                // are checked against their own finally blocks.
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    private void checkFinally(CompilationUnit compilationUnit, Block block) {
        // A try without a finally has a null block, and nothing is checked.
        if (block == null) {
            return;
        }
        // Each visit method returns true, so statements nested in loops, ifs or other blocks
        // within the finally are reached too.
        block.accept(new ASTVisitor() {
            @Override
            //break;
            public boolean visit(BreakStatement node) {
                saveDefect(node);
                return super.visit(node);
            }

            @Override
            //continue;
            public boolean visit(ContinueStatement node) {
                saveDefect(node);
                return super.visit(node);
            }

            @Override
            //return
            public boolean visit(ReturnStatement node) {
                saveDefect(node);
                return super.visit(node);
            }

            @Override
            //throw new
            public boolean visit(ThrowStatement node) {
                saveDefect(node);
                return super.visit(node);
            }

            @Override
            // A nested finally block is checked when its own try statement is visited.
            public boolean visit(TryStatement node) {
                // Walks the nested try's resources, body and catch clauses by hand and returns
                // false, so the default traversal never enters its finally block; a return in an
                // inner finally is reported once, when the outer visitor checks that inner try.
                for (Object resource : node.resources()) {
                    ((ASTNode) resource).accept(this);
                }
                node.getBody().accept(this);
                for (Object catchClause : node.catchClauses()) {
                    ((ASTNode) catchClause).accept(this);
                }
                return false;
            }

            // Records a defect at the statement's first character with a 1-based column; no
            // message is set here.
            private void saveDefect(ASTNode node) {
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                saveDefectInstance(instance);
            }
        });

    }

    /**
     * Lazily creates the rule's FixerInfo and caches it in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FINALLY;
            fixerInfo.description = DefectFixerType4Java.FINALLY.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
