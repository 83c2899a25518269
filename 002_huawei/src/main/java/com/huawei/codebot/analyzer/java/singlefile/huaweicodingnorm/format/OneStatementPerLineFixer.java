/*
 * Finds fields in a type, or statements in a block, that share a line, and offers a fix that moves
 * every statement after the first onto its own line. The nested visitor collects runs of adjacent
 * nodes where each node starts on the line the previous one ended on. It reports each run of two
 * or more nodes as one defect. Unless the run is check-only, it stores position and source-text
 * snapshots of the run in the defect context, which generateFixCode turns into a single text
 * replacement.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 同一行只能有一条语句。不能存在多条语句在同一行的情况。
 */
public class OneStatementPerLineFixer extends JavaGenericDefectFixer {
    private static final String FIX_MESSAGE = "Split statements into multiple lines";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit rootUnit = fileModel.getCompilationUnit();
        OneStatementPerLineVisitor visitor = new OneStatementPerLineVisitor(this, rootUnit);
        rootUnit.accept(visitor);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Returns without fixes when either key is missing, the line is not an Integer, or fewer
        // than two nodes were stored; in check-only runs the visitor adds no context at all.
        Context context = defectInstance.getContext();
        if (!context.containsKey("nodesInOneLine") || !context.containsKey("buggyLine")) {
            return;
        }
        Object lineObj = context.get("buggyLine").get(0);
        if (!(lineObj instanceof Integer)) {
            return;
        }
        Object nodesObj = context.get("nodesInOneLine");
        if (nodesObj == null) {
            return;
        }
        List<ASTNodeInfo> nodesInOneLine = (List<ASTNodeInfo>) nodesObj;
        if (nodesInOneLine == null || nodesInOneLine.size() < 2) {
            return;
        }
        FixAction fixAction = generateFixAction(nodesInOneLine);
        FixOption fixOption = new FixOption();
        fixOption.setDescription(FIX_MESSAGE);
        fixOption.addAction(fixAction);
        defectInstance.setFixes(Collections.singletonList(fixOption));
    }

    /**
     * 生成修复
     *
     * @param nodesInOneLine 表达式
     * @return 修复
     */
    private FixAction generateFixAction(List<ASTNodeInfo> nodesInOneLine) {
        // 第一个statement的左侧补齐
        ASTNodeInfo firstNode = nodesInOneLine.get(0);
        ASTNodeInfo lastNode = nodesInOneLine.get(nodesInOneLine.size() - 1);
        int leftAssignSize = firstNode.startColumnNumber;
        // Later statements are aligned with spaces to the first statement's start column, so tab
        // indentation becomes spaces.
        String leftPaddingStr = " ".repeat(Math.max(0, leftAssignSize));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getLineBreak());
        for (int i = 1; i < nodesInOneLine.size(); i++) {
            ASTNodeInfo astNodeInfo = nodesInOneLine.get(i);
            stringBuilder.append(leftPaddingStr).append(astNodeInfo.rawSignature);
            if (i != nodesInOneLine.size() - 1) {
                stringBuilder.append(getLineBreak());
            }
        }
        // The range runs from just after the first node to the end of the last one, adding 1 to
        // the zero-based JDT columns. Everything in between, including separating spaces, is
        // replaced. For "    a(); b(); c();" the first node ends at column 8 and the last at 18,
        // so the span from 9 to 19 becomes a line break, "    b();", a line break and "    c();".
        FixRange fixRange = new FixRange(firstNode.endLineNumber, firstNode.endColumnNumber + 1,
                lastNode.endLineNumber, lastNode.endColumnNumber + 1);
        return new FixAction(fixRange, stringBuilder.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ONE_STATEMENT_PER_LINE;
            fixerInfo.description = DefectFixerType4Java.ONE_STATEMENT_PER_LINE.getDescription();
        }
        return fixerInfo;
    }

    /**
     * Holds the fixer for file lines, line break, arguments and the shared defect list, and the
     * unit for mapping offsets to lines and columns.
     */
    static class OneStatementPerLineVisitor extends ASTVisitor {
        private OneStatementPerLineFixer fixer;
        private CompilationUnit compilationUnit;

        public OneStatementPerLineVisitor(OneStatementPerLineFixer fixer, CompilationUnit compilationUnit) {
            this.fixer = fixer;
            this.compilationUnit = compilationUnit;
        }

        /**
         * 检查typeDecl中位于同一行的多个field声明
         *
         * @param node {@link TypeDeclaration}
         * @return true
         */
        @Override
        public boolean visit(TypeDeclaration node) {
            // Starting at -1 makes the first field open a new run. Only fields are grouped, in
            // declaration order, and the last run is flushed after the loop.
            int lastEndLine = -1;
            List<ASTNode> nodesInOneLine = new ArrayList<>();
            FieldDeclaration[] fields = node.getFields();
            for (FieldDeclaration declaration : fields) {
                lastEndLine = visitNewNode(lastEndLine, declaration, nodesInOneLine);
            }
            if (nodesInOneLine.size() > 1) {
                createDefectInstance(nodesInOneLine);
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(Block node) {
            // Only this block's direct statements are grouped; returning the default lets nested
            // blocks be visited and grouped on their own.
            int lastEndLine = -1;
            List<ASTNode> nodesInOneLine = new ArrayList<>();
            for (Object obj : node.statements()) {
                if (!(obj instanceof Statement)) {
                    if (nodesInOneLine.size() > 1) {
                        createDefectInstance(nodesInOneLine);
                    }
                    nodesInOneLine.clear();
                    continue;
                }
                Statement statement = (Statement) obj;
                lastEndLine = visitNewNode(lastEndLine, statement, nodesInOneLine);
            }
            if (nodesInOneLine.size() > 1) {
                createDefectInstance(nodesInOneLine);
            }
            return super.visit(node);
        }

        /**
         * Sorts the run by start offset, then places the defect on the line where the first node
         * ends, from the 1-based column just after it to the line's length. The context holds
         * newly built snapshots, so the caller clearing the run afterwards does not affect them.
         */
        private void createDefectInstance(List<ASTNode> nodesInOneLine) {
            nodesInOneLine.sort(Comparator.comparing(ASTNode::getStartPosition));
            ASTNode firstNode = nodesInOneLine.get(0);
            int buggyLine = compilationUnit.getLineNumber(firstNode.getStartPosition() + firstNode.getLength());
            int bugColumn = compilationUnit.getColumnNumber(firstNode.getStartPosition() + firstNode.getLength()) + 1;
            int endBugColumn = fixer.getCurrentFileLines().get(buggyLine - 1).length();
            DefectInstance defectInstance = fixer.createADummyDefectInstance(buggyLine, bugColumn, buggyLine,
                    endBugColumn);
            defectInstance.setMainFixedFilePath(fixer.getCurrentFilePath());
            fixer.getCurrentFileDefectInstances().add(defectInstance);
            if (!fixer.arguments.isOnlyCheck()) {
                ArrayList<ASTNodeInfo> infos = new ArrayList<>();
                nodesInOneLine.forEach(node -> infos.add(ASTNodeInfo
                        .create(compilationUnit, fixer.getCurrentFileLines(), fixer.getLineBreak(), node)));
                defectInstance.getContext().add("nodesInOneLine", new ArrayList<>(infos));
                defectInstance.getContext().add("buggyLine", buggyLine);
            }
        }

        private int visitNewNode(int lastEndLine, ASTNode node, List<ASTNode> nodesInOneLine) {
            int startLine = compilationUnit.getLineNumber(node.getStartPosition());
            int endLine = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
            if (lastEndLine == -1 || lastEndLine < startLine) {
                if (nodesInOneLine.size() > 1) {
                    createDefectInstance(nodesInOneLine);
                }
                nodesInOneLine.clear();
            }
            nodesInOneLine.add(node);
            return endLine;
        }
    }

    /**
     * Snapshot of a node's position and source text, taken at detection so the fix needs no syntax
     * tree. Lines are 1-based and columns zero-based, as JDT reports them, and the end values
     * point at the offset just past the node.
     */
    static class ASTNodeInfo {
        int startLineNumber;
        int startColumnNumber;
        int endLineNumber;
        int endColumnNumber;
        String rawSignature;

        public static ASTNodeInfo create(CompilationUnit compilationUnit, List<String> fileLines, String lineBreak,
                                         ASTNode node) {
            ASTNodeInfo info = new ASTNodeInfo();
            info.startLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
            info.startColumnNumber = compilationUnit.getColumnNumber(node.getStartPosition());
            info.endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
            info.endColumnNumber = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
            info.rawSignature = JavaCodeUtils.getRawSignature(compilationUnit, fileLines, lineBreak, node);
            return info;
        }
    }
}
