/*
 * Measures control-flow nesting inside methods and lambdas and reports when a construct closes
 * deeper than the `maxMethodNestedDepth` option allows, default 4. `MethodNestedDepthVisitor`
 * keeps a running depth. Entering a method or lambda saves the outer depth on `depthStack` and
 * restarts at 1. Each `if`, `while`, `for`, enhanced `for`, `do` and `switch` adds one on entry,
 * and `endVisitBlock` checks and subtracts one on exit. `currentNodeStack` holds the innermost
 * enclosing method or lambda, which is where each defect is placed.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class MethodNestedDepthFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // A new visitor per file, holding the fixer so defects go into that fixer's per-file list.
        MethodNestedDepthVisitor visitor = new MethodNestedDepthVisitor(compilationUnit, this);
        compilationUnit.accept(visitor);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if(fixerInfo == null) {
            FixerInfo i = new FixerInfo();
            i.type = DefectFixerType4Java.METHOD_NESTED_DEPTH;
            i.description = DefectFixerType4Java.METHOD_NESTED_DEPTH.getDescription();
            fixerInfo = i;
        }
        return fixerInfo;
    }

    static class MethodNestedDepthVisitor extends ASTVisitor {
        private final int MAX_DEPTH = RuleOptions.getLocalOptionAsInteger("MethodNestedDepth", "maxMethodNestedDepth", 4);
        private final CompilationUnit compilationUnit;
        private final MethodNestedDepthFixer fixer;
        private final Stack<Integer> depthStack;
        private final Stack<ASTNode> currentNodeStack;
        /**
         * Starts at 0 outside any method; inside a body it starts at 1, so a single `if` there
         * runs at depth 2.
         */
        private int depth = 0;

        public MethodNestedDepthVisitor(CompilationUnit compilationUnit, MethodNestedDepthFixer fixer) {
            this.compilationUnit = compilationUnit;
            this.fixer = fixer;
            this.depthStack = new Stack<>();
            this.currentNodeStack = new Stack<>();
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            // Saving the outer depth lets methods of local or anonymous classes be measured from 1
            // and restores the caller's depth at `endVisit`.
            depthStack.push(depth);
            currentNodeStack.push(node);
            this.depth = 1;
            return super.visit(node);
        }

        @Override
        public void endVisit(MethodDeclaration node) {
            this.depth = depthStack.pop();
            currentNodeStack.pop();
        }

        @Override
        public boolean visit(IfStatement node) {
            // An else-if chain counts as one level: in `if (a) {} else if (b) {}` the inner `if`
            // is its parent's else branch and adds nothing.
            if(!isElseIfStatement(node)) {
                this.depth++;
            }
            return super.visit(node);
        }

        @Override
        public void endVisit(IfStatement node) {
            // an else-if did not increase the depth, so it must not decrease it either
            if(isElseIfStatement(node)) {
                return;
            }
            endVisitBlock(node);
        }

        @Override
        public boolean visit(WhileStatement node) {
            this.depth++;
            return super.visit(node);
        }

        @Override
        public void endVisit(WhileStatement node) {
            endVisitBlock(node);
        }

        @Override
        public boolean visit(ForStatement node) {
            this.depth++;
            return super.visit(node);
        }

        @Override
        public void endVisit(ForStatement node) {
            endVisitBlock(node);
        }

        @Override
        public boolean visit(EnhancedForStatement node) {
            this.depth++;
            return super.visit(node);
        }

        @Override
        public void endVisit(EnhancedForStatement node) {
            endVisitBlock(node);
        }

        @Override
        public boolean visit(DoStatement node) {
            this.depth++;
            return super.visit(node);
        }

        @Override
        public void endVisit(DoStatement node) {
            endVisitBlock(node);
        }

        @Override
        public boolean visit(SwitchStatement node) {
            this.depth++;
            return super.visit(node);
        }

        @Override
        public void endVisit(SwitchStatement node) {
            endVisitBlock(node);
        }

        @Override
        public boolean visit(LambdaExpression node) {
            // A lambda body is measured like a method body, from 1, and the outer depth is
            // restored when it ends.
            depthStack.push(depth);
            currentNodeStack.push(node);
            this.depth = 1;
            return super.visit(node);
        }

        @Override
        public void endVisit(LambdaExpression node) {
            this.depth = depthStack.pop();
            currentNodeStack.pop();
        }

        private void endVisitBlock(ASTNode node) {
            // Trace with the default 4: a method at 1 with four nested loops reaches 5 inside the
            // innermost. Its end reports because 5 > 4, and the enclosing loop then ends at 4 and
            // does not. Each level above the limit adds one defect at the same place. Outside any
            // method or lambda, as in an initializer block, nothing is reported, but the depth is
            // still lowered.
            if(!currentNodeStack.isEmpty() && depth > MAX_DEPTH) {
                ASTNode currentNode = currentNodeStack.peek();
                int buggyLineNum = compilationUnit.getLineNumber(currentNode.getStartPosition());
                int buggyColumnNum = compilationUnit.getColumnNumber(currentNode.getStartPosition()) + 1;
                // A method is reported at its name; a lambda at its own start.
                if(currentNode instanceof MethodDeclaration) {
                    buggyLineNum = compilationUnit.getLineNumber(((MethodDeclaration) currentNode).getName().getStartPosition());
                    buggyColumnNum = compilationUnit.getColumnNumber(((MethodDeclaration)currentNode).getName().getStartPosition()) + 1;
                }
                DefectInstance defectInstance = fixer.createADummyDefectInstance(buggyLineNum, buggyLineNum, buggyColumnNum);
                defectInstance.setMessage("the number of method/lambda expression nested depth should not exceed " + MAX_DEPTH);
                fixer.getCurrentFileDefectInstances().add(defectInstance);
            }
            this.depth--;
        }

        /**
         * True only when the statement is the else branch of its parent `if`; an `if` in a then
         * branch is a real new level.
         */
        private boolean isElseIfStatement(IfStatement statement) {
            ASTNode parent = statement.getParent();
            if(!(parent instanceof IfStatement)) {
                return false;
            }
            IfStatement parentStatement = (IfStatement)parent;
            return parentStatement.getElseStatement() == statement;
        }
    }
}
