/*
 * Finds while, do and for loops whose condition is the literal true and that have no way out. The
 * entry method collects every loop in the file, builds node lists and a start-to-end line map with
 * inherited helpers, and passes these once-computed values to validate for each loop. validate
 * drops a loop as soon as it finds a reason to: the inherited validateThreadAndRunMethod check, a
 * condition other than true, no block, a return or throw within the block's lines, a break found
 * by the inherited break check, or a labeled break that leaves the loop.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration.AbstractInfiniteLoopInvalidCodeFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.WhileStatement;

public class EmptyInfiniteLoopFixer extends AbstractInfiniteLoopInvalidCodeFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Traverse loop statements
        List<ASTNode> infiniteLoopList = new ArrayList<>();
        // Nested loops are collected too, because each visit returns true and the walk continues
        // inside the loop body.
        compilationUnit.accept(
                new ASTVisitor() {

                    @Override
                    public boolean visit(WhileStatement node) {
                        infiniteLoopList.add(node);
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(DoStatement node) {
                        infiniteLoopList.add(node);
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(ForStatement node) {
                        infiniteLoopList.add(node);
                        return super.visit(node);
                    }
                }
        );

        // Traverse break statements
        List<ASTNode> breakStatementList = getBreakStatementList(compilationUnit);

        // Traverse return, throw statements
        List<ASTNode> returnThrowStatementList = getReturnThrowStatementList(compilationUnit);

        // Traverse instance of Thread.class
        List<ASTNode> threadClassInstanceCreationList = getThreadClassInstanceCreationList(compilationUnit);

        Map<Integer, Integer> startEndNumMap = getStartEndNumMap(compilationUnit, infiniteLoopList);

        // Each loop, nested or not, is validated on its own against the same file-wide lists and
        // line map.
        for (ASTNode astNode : infiniteLoopList) {
            validate(astNode, compilationUnit,
                    threadClassInstanceCreationList,
                    returnThrowStatementList,
                    breakStatementList,
                    startEndNumMap);
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * Check whether a labeled break inside the node targets a label declared outside of it.
     * */
    public boolean canBreakLabelExit(ASTNode astNode) {
        // Gathers the labels named by labeled breaks anywhere inside the node, and the labels
        // declared by labeled statements inside it. A label wrapping the loop itself belongs to
        // the loop's parent, so it is not among the declared ones.
        HashSet<String> breakLabelSet = new HashSet<>();
        HashSet<String> childLabelNames = new HashSet<>();
        astNode.accept(
                new ASTVisitor() {
                    @Override
                    public boolean visit(BreakStatement node) {
                        SimpleName label = node.getLabel();
                        if (label != null) {
                            breakLabelSet.add(label.getFullyQualifiedName());
                        }
                        return true;
                    }

                    @Override
                    public boolean visit(LabeledStatement node) {
                        childLabelNames.add(node.getLabel().getIdentifier());
                        return true;
                    }
                }
        );
        // True only when some labeled break names a label not declared inside the node. For outer:
        // while (true) { break outer; } the set {outer} is not covered, giving true; while (true)
        // { inner: for (;;) { break inner; } } gives false because inner is declared inside.
        return !breakLabelSet.isEmpty() && !childLabelNames.containsAll(breakLabelSet);
    }

    /**
     * Check loop statement whose condition is the literal true,
     * which is also the most common infinite loop statement.
     * */
    private void validate(ASTNode node, CompilationUnit compilationUnit,
                          List<ASTNode> threadClassInstanceCreationList,
                          List<ASTNode> returnThrowStatementList,
                          List<ASTNode> breakStatementList,
                          Map<Integer, Integer> startEndNumMap) {
        // A loop for which the inherited validateThreadAndRunMethod returns true is left
        // unreported.
        if (validateThreadAndRunMethod(node, compilationUnit, threadClassInstanceCreationList)) {
            return;
        }

        Expression expression = getExpression(node);
        // Only a literal true qualifies; a condition such as 1 == 1 or a constant field is an
        // infix or name node and stops here.
        if (!(expression instanceof BooleanLiteral)) {
            return;
        }

        BooleanLiteral booleanLiteral = (BooleanLiteral) expression;
        if (!booleanLiteral.booleanValue()) {
            return;
        }

        Block block = getBlock(node);
        // Without a block from the inherited getBlock there is no line range to test, so nothing
        // is reported.
        if (block == null) {
            return;
        }

        // Get start line number and end line number of code block
        int startNum = compilationUnit.getLineNumber(block.getStartPosition());
        int endNum = compilationUnit.getLineNumber(block.getStartPosition() + block.getLength());

        // Check whether the return or throw statement is contained in this loop
        boolean existsReturnInLoop = returnThrowStatementList.stream()
                .anyMatch(x -> compilationUnit.getLineNumber(x.getStartPosition()) >= startNum
                        && compilationUnit.getLineNumber(x.getStartPosition() + x.getLength()) <= endNum);
        // Containment is judged by line numbers alone, so a return or throw on the block's first
        // or last line counts as inside even if written outside the braces.
        if (existsReturnInLoop) {
            return;
        }

        // Check whether break statement is contained in this loop
        boolean hasBreakInLoop = validateBreakInLoop(startNum,
                                                     endNum,
                                                     compilationUnit,
                                                     breakStatementList,
                                                     startEndNumMap);

        // Check whether a labeled break can leave the current loop
        if (!hasBreakInLoop && !canBreakLabelExit(node)) {
            // No message is set here; the defect points at the true literal with a one-based
            // column, and the label check above ran over the whole loop node, condition included.
            int line = compilationUnit.getLineNumber(expression.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(line, line, bugColumnNum);
            saveDefectInstance(defectInstance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Same lazy caching as the other fixers: the first call fills fixerInfo and later calls
        // reuse it.
        if (fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();

            newInfo.type = DefectFixerType4Java.EMPTY_INFINITE_LOOP;
            newInfo.description = DefectFixerType4Java.EMPTY_INFINITE_LOOP.getDescription();

            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
