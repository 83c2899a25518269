/*
 * Finds blank lines that count as redundant and records a defect for each one, whose fix deletes
 * that single line. One AST traversal sends blocks and switch statements to a check that allows at
 * most one blank line in a row. Class, enum and anonymous class bodies go to a check that allows
 * two between members. All five node kinds also go to a check that removes blank lines right after
 * the opening line and right before the closing line. Defects accumulate in the base class's
 * per-file list and are returned together; line numbers are 1-based while the file's line list is
 * 0-based, hence the "- 1" on each read.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * checker : RedundantEmptyLineFixer, return : List of DefectInstance will be returned
 * 1、代码块和switch语句中不要出现连续空行；2、不要在{}结构的开始、结尾留白，即{之后紧接着的就是代码或注释，而不是空行，}之前紧接着的就是代码或注释，而不是空行；3、类、枚举、匿名类的成员之间最多保留两个连续空行.
 */
public class RedundantEmptyLineFixer extends JavaGenericDefectFixer {
    /**
     * Automatic detection and automatic modification of redundant empty lines.
     *
     * @param javaClass A JavaClass object related to the file to be scanned
     * @return the list of DefectInstances found
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Line set from the comment utility; checkCurly steps over these lines, as well as lines
        // starting with "//", when walking from a member toward a brace.
        final Set<Integer> commentLineNums = JavaCommentUtil.getBlockCmtLineNums(compilationUnit);
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(final Block node) {
                // A block gets two checks: repeated blank lines in its span outside nested blocks and
                // classes, and blank lines right after '{' or right before '}'.
                checkBlock(node, compilationUnit);
                checkCurly(node.statements(), commentLineNums, compilationUnit);
                return super.visit(node);
            }

            // In JDT a switch's statement list also holds its case labels, so checkCurly measures
            // its first and last entries against the lines of the switch statement itself.
            @Override
            public boolean visit(final SwitchStatement node) {
                checkBlock(node, compilationUnit);
                checkCurly(node.statements(), commentLineNums, compilationUnit);
                return super.visit(node);
            }

            // Type bodies use checkType, which allows two blank lines between members, instead of
            // checkBlock; returning true still lets nested blocks be visited on their own.
            @Override
            public boolean visit(final TypeDeclaration node) {
                checkType(node.bodyDeclarations(), compilationUnit);
                checkCurly(node.bodyDeclarations(), commentLineNums, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(final EnumDeclaration node) {
                // Constants starting on the same line as the enum's name are left out of both
                // checks, so in "enum Color { RED," RED is skipped and the next constant on a
                // later line comes first.
                final List<ASTNode> nodes = new ArrayList<>();
                for (final Object constant : node.enumConstants()) {
                    if (compilationUnit.getLineNumber(node.getName().getStartPosition())
                            != compilationUnit.getLineNumber(((ASTNode) constant).getStartPosition())) {
                        nodes.add((ASTNode) constant);
                    }
                }
                // Constants precede body declarations in an enum, so the combined list stays in
                // source order for the pairwise and first/last checks.
                nodes.addAll(node.bodyDeclarations());
                checkType(nodes, compilationUnit);
                checkCurly(nodes, commentLineNums, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(final AnonymousClassDeclaration node) {
                checkType(node.bodyDeclarations(), compilationUnit);
                checkCurly(node.bodyDeclarations(), commentLineNums, compilationUnit);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * The first member is used for blank lines after the opening line and the last member for
     * blank lines before the closing line; an empty list, as in "{}", gets no check here.
     */
    private void checkCurly(final List<ASTNode> list, final Set<Integer> commentLineNums, final CompilationUnit compilationUnit) {
        if (CollectionUtils.isNotEmpty(list)) {
            checkLinesAbove(list.get(0), commentLineNums, compilationUnit);
            checkLinesBelow(list.get(list.size() - 1), commentLineNums, compilationUnit);
        }
    }

    /**
     * Walks upward from the line above the first member, passing comment lines, then reports each
     * blank line until a non-blank line or the parent's start line.
     */
    private void checkLinesAbove(final ASTNode firstNode, final Set<Integer> commentLineNums,
            final CompilationUnit compilationUnit) {
        final ASTNode parent = firstNode.getParent();
        final int parentStartLineNum = compilationUnit.getLineNumber(parent.getStartPosition());
        int prevLineNum = compilationUnit.getLineNumber(firstNode.getStartPosition()) - 1;
        // When the first member starts on the parent's own start line, as in "{ return x; }",
        // there is nothing between them.
        if (prevLineNum < parentStartLineNum) {
            return;
        }
        do {
            // A "continue" in a do-while jumps to the loop condition, so skipping comments still
            // stops once the parent's start line is passed.
            if (commentLineNums.contains(prevLineNum) || getCurrentFileLines().get(prevLineNum - 1).trim()
                    .startsWith("//")) {
                --prevLineNum;
                continue;
            }
            while (getCurrentFileLines().get(prevLineNum - 1).trim().isEmpty() && prevLineNum > parentStartLineNum) {
                final DefectInstance instance = createADummyDefectInstance(prevLineNum, 1, prevLineNum, 1);
                JavaCodeUtils.deleteLines(instance, prevLineNum, prevLineNum);
                instance.setFixDesc("Remove redundant empty lines");
                saveDefectInstance(instance);
                --prevLineNum;
            }
            // Only one blank run is handled; blank lines beyond the next non-blank line, such as
            // above a comment, are not reached.
            break;
        } while (prevLineNum >= parentStartLineNum);
    }

    /**
     * Mirror of checkLinesAbove, walking down from the line after the last member's final
     * character toward the closing line.
     */
    private void checkLinesBelow(final ASTNode lastNode, final Set<Integer> commentLineNums, final CompilationUnit compilationUnit) {
        final ASTNode parent = lastNode.getParent();
        final int parentEndLineNum = compilationUnit.getLineNumber(parent.getStartPosition() + parent.getLength() - 1);
        int nextLineNum = compilationUnit.getLineNumber(lastNode.getStartPosition() + lastNode.getLength() - 1) + 1;
        if (nextLineNum > parentEndLineNum) {
            return;
        }
        do {
            if (commentLineNums.contains(nextLineNum) || getCurrentFileLines().get(nextLineNum - 1).trim()
                    .startsWith("//")) {
                ++nextLineNum;
                continue;
            }
            // The size check guards the list index, and the "< parentEndLineNum" bound keeps the
            // closing line itself.
            while (nextLineNum - 1 < getCurrentFileLines().size() && getCurrentFileLines().get(nextLineNum - 1).trim()
                    .isEmpty() && nextLineNum < parentEndLineNum) {
                final DefectInstance instance = createADummyDefectInstance(nextLineNum, 1, nextLineNum, 1);
                JavaCodeUtils.deleteLines(instance, nextLineNum, nextLineNum);
                instance.setFixDesc("Remove redundant empty lines");
                saveDefectInstance(instance);
                ++nextLineNum;
            }
            break;
        } while (nextLineNum <= parentEndLineNum);
    }

    /**
     * Reports the second line of every pair of adjacent blank lines, so a run of N blanks yields N
     * - 1 deletions and one blank remains. For example, blanks on 5-7 report lines 6 and 7.
     * Pairs inside nested blocks and classes are left to their own checks.
     */
    private void checkBlock(final ASTNode node, final CompilationUnit compilationUnit) {
        // Lines of nested blocks, switches and type bodies are skipped here because each of those
        // nodes is visited and checked on its own.
        final Set<Integer> nestedLineNums = getNestedLineNums(node, compilationUnit);
        final int beginLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        final int endLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
        // Stops one line short of the end so the next line read stays within the node.
        for (int lineNum = beginLineNum; lineNum < endLineNum; ++lineNum) {
            if (nestedLineNums.contains(lineNum)) {
                continue;
            }
            final String line = getCurrentFileLines().get(lineNum - 1);
            final String nextLine = getCurrentFileLines().get(lineNum);
            if (line.trim().isEmpty() && nextLine.trim().isEmpty()) {
                final DefectInstance instance = createADummyDefectInstance(lineNum + 1, 1, lineNum + 1, 1);
                JavaCodeUtils.deleteLines(instance, lineNum + 1, lineNum + 1);
                instance.setFixDesc("Remove redundant empty lines");
                saveDefectInstance(instance);
            }
        }
    }

    private Set<Integer> getNestedLineNums(final ASTNode node, final CompilationUnit compilationUnit) {
        final Set<Integer> lineNums = new HashSet<>();
        node.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(final ASTNode child) {
                // The root and any non-container node only lead the walk deeper.
                if (child == node || !(child instanceof Block || child instanceof SwitchStatement
                        || child instanceof AnonymousClassDeclaration || child instanceof TypeDeclaration
                        || child instanceof EnumDeclaration)) {
                    return true;
                }
                final int begin = compilationUnit.getLineNumber(child.getStartPosition());
                final int end = compilationUnit.getLineNumber(child.getStartPosition() + child.getLength() - 1);
                for (int i = begin; i < end; ++i) {
                    lineNums.add(i);
                }
                // Returning false stops descent; deeper containers already lie within these lines.
                return false;
            }
        });
        return lineNums;
    }

    /**
     * For each pair of adjacent members, scans the gap between them and reports the third of any
     * three blank lines in a row, so at most two remain.
     */
    private void checkType(final List<ASTNode> list, final CompilationUnit compilationUnit) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (int i = 0; i < list.size() - 1; ++i) {
            final ASTNode node = list.get(i);
            final ASTNode nextNode = list.get(i + 1);
            final int beginLineNum = compilationUnit
                    .getLineNumber(node.getStartPosition() + node.getLength() - 1);
            final int endLineNum = compilationUnit.getLineNumber(nextNode.getStartPosition());
            for (int j = beginLineNum + 1; j < endLineNum; ++j) {
                final String firstLine = getCurrentFileLines().get(j - 1).trim();
                final String secondLine = getCurrentFileLines().get(j).trim();
                final String thirdLine = getCurrentFileLines().get(j + 1).trim();
                if (!firstLine.isEmpty() || !secondLine.isEmpty() || !thirdLine.isEmpty()) {
                    continue;
                }
                final DefectInstance instance = createADummyDefectInstance(j + 2, 1, j + 2, 1);
                JavaCodeUtils.deleteLines(instance, j + 2, j + 2);
                instance.setFixDesc("Remove redundant empty lines");
                saveDefectInstance(instance);
            }
        }
    }

    /**
     * Get the info of current defect fix.
     *
     * @return - A {@link FixerInfo} object containing the {@link DefectFixerType4Java} enum constant and description string
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field; later calls return the same
        // object.
        if (fixerInfo == null) {
            final FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.REDUNDANT_EMPTY_LINE;
            fixerInfo.description = DefectFixerType4Java.REDUNDANT_EMPTY_LINE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
